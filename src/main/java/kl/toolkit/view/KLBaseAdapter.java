/*
 * An empty abstract base for list adapters; it adds nothing to BaseAdapter.
 */
package kl.toolkit.view;

import android.widget.BaseAdapter;

public abstract class KLBaseAdapter extends BaseAdapter {

}
