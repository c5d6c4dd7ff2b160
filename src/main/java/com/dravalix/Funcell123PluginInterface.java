/*
 * Static bridge that an engine calls to set up a platform SDK adapter and to forward Activity
 * lifecycle events to it. init stores the activity and creates a ThirdSdk, which it hands to
 * PlatformInterface.PlatformInit along with a new FrameLayout. It then reads funcellconfig.xml
 * from the assets to decide which optional stats, crash and push modules to start. Every method
 * reads the same static fields. The lifecycle methods forward only when thirdSdk is non-null, so a
 * call made before init is dropped silently.
 */
package com.dravalix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanberix.funcell.sdk.crash.api.ThirdCrash;
import com.lanberix.funcell.sdk.push.api.ThirdPush;
import com.lanberix.funcell.sdk.takingdata.api.ThirdStats;
import com.lanberix.funcell.sdk.yuenan.api.ThirdSdk;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Funcell123PluginInterface {
    /**
     * Stays null until init runs, and the null checks in every lifecycle method below depend on
     * that.
     */
    static private ThirdSdk thirdSdk = null;
    /**
     * Set only by readConfig. It stays false when the config file is missing or has no matching
     * element, and it also decides whether ThirdStats receives resume and pause.
     */
    static private boolean isPackTalkingdata = false;
    static private boolean isPackCrash = false;
    static private boolean isPackPush = false;
    /**
     * Must be assigned before readConfig runs, because readConfig opens the assets through this
     * activity.
     */
    static private Activity mContext = null;

    static public void init(Activity context,String engineName) {
        mContext = context;
        PlatformInterface.setEngineName(engineName);
        thirdSdk = new ThirdSdk(context);
        PlatformInterface.PlatformInit(context, thirdSdk, new FrameLayout(context));
        // Has to run after mContext is set and before the three flag checks below; if it runs
        // later, no optional module starts during init.
        readConfig();
        if(isPackTalkingdata){
            ThirdStats.init(context);
        }
        if (isPackCrash) {
            ThirdCrash.Instance().init(mContext);
        }
        if(isPackPush) {
            ThirdPush.Instance().init(mContext);
        }
    }

    /**
     * Only direct child elements of the root are examined, matched by exact tag name. A module
     * counts as enabled only when its status attribute equals "enable" exactly, so "Enable" gives
     * false. If a tag appears twice, the last one wins. A missing file or a parse error is
     * printed, and the flags keep their earlier values.
     */
    static public void readConfig(){
        try
        {
            InputStream is = mContext.getAssets().open("funcellconfig.xml");
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document document=builder.parse(is);
            Element root=document.getDocumentElement();
            NodeList nodelist=root.getChildNodes();
            for(int i=0;i < nodelist.getLength();i++){
                Node node=nodelist.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    Element element=(Element)nodelist.item(i);
                    if(element.getNodeName().equals("talkingdata")){
                        isPackTalkingdata = element.getAttribute("status").equals("enable");
                    } else if (element.getNodeName().equals("crash")) {
                        isPackCrash = element.getAttribute("status").equals("enable");
                    } else if (element.getNodeName().equals("push")) {
                        isPackPush = element.getAttribute("status").equals("enable");
                    }
                }
            }
        }catch(Exception e){
            System.err.println(e);
        }
    }
    /* 下面为生命周期回调 */
    static public void onStart() {
        if(thirdSdk != null) {
            thirdSdk.onStart();
        }
    }

    static public void onRestart() {
        if(thirdSdk != null) {
            thirdSdk.onRestart();
        }
    }

    static public void onResume() {
        if(thirdSdk != null) {
            thirdSdk.onResume();
        }
        // The stats module is paused and resumed on its own flag, independent of whether thirdSdk
        // exists.
        if(isPackTalkingdata) {
            ThirdStats.onResume();
        }
    }

    static public void onPause() {
        if(thirdSdk != null) {
            thirdSdk.onPause();
        }
        if(isPackTalkingdata) {
            ThirdStats.onPause();
        }
    }

    static public void onStop() {
        if(thirdSdk != null) {
            thirdSdk.onStop();
        }
    }

    static public void onBackPressed() {
        if(thirdSdk != null) {
            thirdSdk.onBackPressed();
        }
    }

    static public void onDestroy() {
        if(thirdSdk != null) {
            thirdSdk.onDestroy();
        }
    }

    static public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(thirdSdk != null) {
            thirdSdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    static public void onConfigurationChanged(Configuration newConfig)
    {
        if(thirdSdk != null) {
            thirdSdk.onConfigurationChanged(newConfig);
        }
    }

    static public void onSaveInstanceState(Bundle m_bundle) {
        if(thirdSdk != null) {
            thirdSdk.onSaveInstanceState(m_bundle);
        }
    }

    static public void onNewIntent(Intent intent) {
        if(thirdSdk != null) {
            thirdSdk.onNewIntent(intent);
        }
    }

}
