package kl.toolkit.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.Queue;

import kl.toolkit.net.WbHttpHelper.NetWorkTask;
import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;

public class NetWorkChange extends BroadcastReceiver {
	Queue<NetWorkTask> taskQueue = new LinkedList<NetWorkTask>();

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isAvailabel = Tiffany.isNetworkAvailabel(context);
		// With no network the queue is left intact for the next broadcast.
		if (isAvailabel) {
			NetWorkTask task;
			while (true) {
				task = taskQueue.poll();
				if (task == null)
					break;
				else {
					try {
						Out.print(task.toString() + "  run");
						// Each task is polled before it runs, so it runs once; a failing task is
						// logged and the rest still run.
						task.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void addNetWorkTask(NetWorkTask task) {
		Out.print("a NetWorkTask has added :" + task.toString());
		taskQueue.offer(task);
	}

	public void removeNetWorkTask(NetWorkChange task) {
		taskQueue.remove(task);
	}

}
