/*
 * Broadcast receiver that holds network tasks until the network returns. addNetWorkTask queues a
 * task. Each broadcast for which Tiffany.isNetworkAvailabel reports true drains the queue, running
 * each polled task in order.
 */
package kl.toolkit.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kl.toolkit.net.WbHttpHelper.NetWorkTask;
import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;

public class NetWorkChange extends BroadcastReceiver {
	// Failing tasks offer their clones from the pool's threads; the main thread polls.
	Queue<NetWorkTask> taskQueue = new ConcurrentLinkedQueue<NetWorkTask>();

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isAvailabel = Tiffany.isNetworkAvailabel(context);
		if (isAvailabel) {
			NetWorkTask task;
			while (true) {
				task = taskQueue.poll();
				if (task == null)
					break;
				else {
					try {
						Out.print(task.toString() + "  run");
						// A failing run is printed and draining continues. Tasks queued while
						// offline wait for the next broadcast.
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

	public void removeNetWorkTask(NetWorkTask task) {
		taskQueue.remove(task);
	}

}
