/*
 * A Flutter plugin with a method channel and activity hooks, where most of the hooks only log. The
 * channel is created on engine attach, and every call on it is answered as not implemented.
 * setActivity and both attach and detach callbacks write the activity's class name or an event
 * name to the log and change nothing else.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/** FlutterPlugin 实现注册到 Activity */
public class FragmentChannelPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, ActivityAware {

  public final String tag = "MyFlutterFragmentPlugin";
  public MethodChannel channel = null;

  public void setActivity(Activity activity) {
    Log.i(tag, "setActivity " + activity.getLocalClassName());
  }
  /**
   * 方法或者事件回调
   * @param call 调用方法和参数
   * @param result 用于返回执行结果
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    result.notImplemented();
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    Log.i(tag, "onAttachedToActivity " +activityPluginBinding.getActivity().getLocalClassName());
  }

  /**
   * Returning false tells the caller that this listener did not handle the result, so other
   * listeners may handle it.
   */
  @Override
  public boolean onActivityResult(int i, int i1, Intent intent) {
    return false;
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match, character for character, the name used on the Dart side, or
    // calls will not reach this handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com/aliyun/wuying/enterprise/myflutterfragment_plugin");
    channel.setMethodCallHandler(this);
  }


  @Override
  public void onDetachedFromActivity() {
    Log.i(tag, "onDetachedFromActivity");
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Only logs; the channel and its handler are left as they are.
    Log.i(tag, "onDetachedFromEngine");
  }

  /**
   * Both configuration-change hooks are empty, so a rotation causes no action here.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {

  }

}
