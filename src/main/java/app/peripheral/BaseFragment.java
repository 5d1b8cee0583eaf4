package app.peripheral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.stream.AppContext;
import app.stream.dialog.DialogManager;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;

/**
 * Base for settings pages. onViewCreated calls the hooks in a fixed order: findViews, then
 * refreshData, then setupViews.
 */
public abstract class BaseFragment extends Fragment {

	public abstract int getLayoutId();

	public abstract void findViews();

	public abstract void setupViews();

	public abstract void refreshData();

	public WeakReference<DialogManager> streamViewRef;
	/**
	 * Null before attaching to a StreamViewActivity, when its streamView was null, or after the
	 * referent is collected.
	 */
	public DialogManager getStreamView() {
		if (streamViewRef==null){
			return null;
		}
		return streamViewRef.get();
	}

	public View rootView;

	/**
	 * Valid only between onViewCreated and onDestroyView. Outside that window it throws.
	 */
	public <T extends View> T findViewInRoot(int viewId) {
		if (rootView == null) {
			throw new RuntimeException("BaseFragment mRootView is null.");
		}

		return rootView.findViewById(viewId);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		Log.i("BaseFragment","onAttach @ context = "+context+", "+this);
		super.onAttach(context);
		// The activity is read from the shared session host, not from context. Attaching to any
		// other context leaves streamViewRef as it was.
		if (context instanceof StreamViewActivity){
			StreamViewActivity activity = (StreamViewActivity) AppContext.getInstance().sessionHost;
			if (activity.streamView != null) {
				streamViewRef = new WeakReference<>(activity.streamView);
			} else {
				streamViewRef = null;
			}
		}
	}

	public void onCreate(@Nullable Bundle savedInstanceState) {
		Log.i("BaseFragment","onCreate @ "+this);
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutId(), container, false);
		Log.i("BaseFragment","onCreateView @ "+this);
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("BaseFragment","onDestroy @ "+this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("BaseFragment","onDestroyView @ "+this);
		// Cleared so that findViewInRoot fails fast after the view is gone.
		rootView=null;
	}

	@Override
	public void onDetach() {
		Log.i("BaseFragment","onDetach @ "+this);
		super.onDetach();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i("BaseFragment","onViewCreated @ "+this);
		// Must be set before the hooks, which all go through findViewInRoot.
		rootView = view;

		findViews();
		refreshData();
		setupViews();
	}

}
