// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.view.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Toast;

import com.lornera.elementlib.model.ServerDataManager;

/**
 * Base of the app's support fragments. onCreateView is left to the subclasses (BaseFragment
 * builds serverDataManager and calls its own initView/initData).
 */
public abstract class ElementFragment extends Fragment {

	protected String TAG = getClass().getSimpleName();

	protected ServerDataManager serverDataManager;
	protected ListView listView;

	public void showToastShort(String text) {
		Context context = getActivity();
		if (context != null) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
}
