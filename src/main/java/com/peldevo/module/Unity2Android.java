/*
 * Passes string messages between Unity and Android. Outgoing messages are ArrayLists whose entries
 * are joined with "???" and sent by reflection to UnityPlayer.UnitySendMessage, on object "FlySDK"
 * and method "FromAndroid". MyLog uses the same path with "Msg" as the first entry, so log text
 * shows up in Unity rather than logcat. Incoming, FromUnity dispatches on param[0] to analytics
 * calls, remote config lookups or the FlyActivity.Ins instance.
 */
package com.peldevo.module;

import android.util.Log;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Unity2Android {


    /**
     * Wraps a log line as ["Msg", str], which is sent as "Msg???str???".
     */
    public static void MyLog(String str){
        ArrayList<String> al = new ArrayList<>();
        al.add("Msg");
        al.add(str);
        CallUnity(al);
    }



    static boolean _callUnity(String objectName, String methodName , ArrayList<String> list){

        try {

            // Every entry, including the last, is followed by "???". For example, ["a","b"]
            // becomes "a???b???", and an empty list sends "".
            String sends = "";
            for(int i = 0 ; i < list.size() ; i++ ){
                sends = sends + list.get(i) +"???";
            }

            // Looks up UnitySendMessage by reflection. Any of the four reflection errors is logged
            // to logcat and the method returns false instead of throwing.
            Class<?> classType = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = classType.getMethod("UnitySendMessage" , String.class , String.class , String.class );
            // UnitySendMessage is static, so the class passed as receiver is ignored by invoke.
            sendMessage.invoke(classType ,  objectName , methodName , sends );
            return true;

        } catch(ClassNotFoundException e) {
            Log.e("Unity2Android", e.toString());
        } catch(NoSuchMethodException e) {
            Log.e("Unity2Android", e.toString());
        } catch(IllegalAccessException e) {
            Log.e("Unity2Android", e.toString());
        } catch(InvocationTargetException e) {
            Log.e("Unity2Android", e.toString());
        }

        return false;
    }

    /**
     * param[0] picks the action, and later entries are read by index with no length check, so
     * Unity must send every argument each key needs. Unknown keys do nothing, and the method
     * returns true in every case.
     */
    public static boolean FromUnity(String[] param){

        MyLog("android 收到了unity的消息,key:" + param[0]);
        switch (param[0]) {
            case "EAS_Track":
                //EAS 埋点
                EAS_TrackEvent(param[1],param[2]);
                break;
            case "EAS_UserOnce":
                //只设置一次属性
                EAS_UserSetOnce(param[1]);
                break;
            case "EAS_UserSet":
                //设置属性
                  EAS_UserSet(param[1]);
                break;
            case "EAS_UserAdd":
                EAS_UserAdd(param[1]);
                break;


            case "EAS_SetABTestValue":
                EAS_SetABTestValue(param[1]);
                break;
            case "EAS_GetOnlineAttr":
                EAS_GetOnlineAttr(param[1]);
                break;




            case "OpenReviewView":
                FlyActivity.Ins.OpenReviewView();
                break;

            case "InitIAP":
                // Only "1" turns debug on. param[2] holds '|'-separated SKUs, with the pipe
                // escaped because split takes a regex; for example, "a|b" becomes {"a","b"}.
                boolean isDebug= "1".equals(param[1]);
                Log.d("Unity2Android",param[2]);
                String[] skus=param[2].split("\\|");
                FlyActivity.Ins.InitGoogleIAP(isDebug,skus);
                break;
            case "DoPurchase":
                FlyActivity.Ins.Purchase(param[1]);
                break;
            case "ReStore":
                FlyActivity.Ins.QueryPurchasesInApp();
                break;
        }
        return true;
    }

    public static void CallUnity(ArrayList<String> list){

        _callUnity("FlySDK" ,"FromAndroid" , list);

    }

    //eas
    public static void EAS_TrackEvent(String eventName,String properties){
        YFDataAgent.trackEvents(eventName, properties);
    }


    /**
     * 设置用户属性,如果用户属性存在不做操作
     * @param jsonProperties 属性值，以jsonString的形式传入
     */
    public static void EAS_UserSetOnce(String jsonProperties){
        YFDataAgent.trackUserSetOnce(jsonProperties);
    }

    /**
     * 设置用户属性,如果用户属性存在会被覆盖
     * @param jsonProperties 属性值，以jsonString的形式传入
     */
     public static void EAS_UserSet(String jsonProperties){
            YFDataAgent.trackUserSet(jsonProperties);
    }

    /**
     * 累加用户属性
     * @param jsonProperties 属性值，以jsonString的形式传入
     */
    public static void EAS_UserAdd(String jsonProperties){

        YFDataAgent.trackUserAdd(jsonProperties);
    }





    public static void EAS_SetABTestValue(String key){
        MyLog("android EAS_SetABTestValue,key:" + key);
        // The key argument is only logged; the experiment path for "peizhi" is reported whatever
        // key is passed.
        YFDataAgent.abTesttranEven(YFRemoteConfig.getInstance().getExperimentPath("peizhi"));
    }

    public static void EAS_GetOnlineAttr(String key){

        String _ab = "";
        String ab = YFRemoteConfig.getInstance().getConfigValue(key);
        // The result is the config value, or an empty string when the lookup returns null.
        if (ab != "" && ab != null){
            _ab = _ab+ ab;
        }else{
            _ab = _ab + "" ;
        }
        // Replies to Unity with ["onlineArg", value].
        ArrayList<String> al = new ArrayList<>();
        al.add("onlineArg");
        al.add(_ab);
        CallUnity(al);
    }



}
