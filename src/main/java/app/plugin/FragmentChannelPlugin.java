package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import j.a.d.b.l.c.c_2;
import j.a.e.a.i_2;
import j.a.e.a.j_2;
import j.a.e.a.l_2;

/** FlutterPlugin 实现注册到 Activity */
public class FragmentChannelPlugin implements j.a.d.b.l.a_2, j_2.c_2, l_2, j.a.d.b.l.c.a_2 {

  public final String tag = "MyFlutterFragmentPlugin";
  /**
   * Stays null until onAttachedToEngine; onDetachedFromEngine logs only and does not clear it.
   */
  public j_2 channel = null;

  /**
   * Only logs; a null activity throws NullPointerException at getLocalClassName.
   */
  public void setActivity(Activity activity) {
    Log.i(tag, "setActivity " + activity.getLocalClassName());
  }
  /**
   * 方法或者事件回调
   * @param call 调用方法和参数
   * @param result 用于返回执行结果
   */
  @Override
  public void onMethodCall(i_2 call, j_2.d_2 result) {
  }

  @Override
  public void onAttachedToActivity(c_2 activityPluginBinding) {
    // The binding's activity must be non-null here, or the log line throws.
    Log.i(tag, "onAttachedToActivity " +activityPluginBinding.getActivity().getLocalClassName());
  }

  @Override
  public boolean onActivityResult(int i, int i1, Intent intent) {
    return false;
  }

  @Override
  public void onAttachedToEngine(j.a.d.b.l.a_2.b_2 flutterPluginBinding) {
    // The peer must use exactly this name string, slashes included.
    channel = new j_2(flutterPluginBinding.b(), "com/aliyun/wuying/enterprise/myflutterfragment_plugin");
    channel.e(this);
  }


  @Override
  public void onDetachedFromActivity() {
    Log.i(tag, "onDetachedFromActivity");
  }

  @Override
  public void onDetachedFromEngine(j.a.d.b.l.a_2.b_2 binding) {
    Log.i(tag, "onDetachedFromEngine");
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(c_2 activityPluginBinding) {

  }

}
