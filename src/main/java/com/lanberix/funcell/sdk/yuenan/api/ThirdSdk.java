/*
 * Adapter that implements IThirdPlatform on top of the SelriFen SDK singleton. Construction sets
 * the domain host through PlatformInterface, parses funcellconfig.xml and then configures the SDK
 * with a callback object. That object relays login, logout, login-cancel and payment-success
 * events back to the game through PlatformInterface. Most SDK calls go through runOnUiThread, so
 * they can run after the calling method has returned. billNo links doPay to the payment-success
 * callback. Many interface methods are empty or return fixed values.
 */
package com.lanberix.funcell.sdk.yuenan.api;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.lanberix.funcell.common.sdk.api.IThirdPlatform;
import com.dravalix.PlatformInterface;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @ClassName: ThirdSdk
 * @Description: 第三方平台接口实现类
 */
public class ThirdSdk implements IThirdPlatform {

    private static final String TAG = "ThirdSdk";
    private Activity mContext = null;
    private String mAFFFLYER_DEV_KEY;

    private boolean isLogin = false;
    /**
     * Written by doPay and read by onPaymentSuccess. A success therefore reports the order of the
     * most recent doPay, and a success that arrives before any doPay reports this initial value.
     */
    private String billNo = "";
    private String accessToken;
    private String userId;

    /**
     * Reads the same assets file as the plugin interface and needs mContext to be set already. I/O
     * and parse errors are printed and not propagated, so construction continues either way.
     */
    public void readConfig(){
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
                    if(element.getNodeName().equals("channel")){
                    }

                }
            }
        }catch(Exception e){
            System.err.println(e);
        }
    }


    /**
     * mContext is assigned first because readConfig and doInit both use it. doInit only hands the
     * configuration to runOnUiThread, so the SDK is set up before the constructor returns only
     * when the constructor runs on the main thread.
     */
    public ThirdSdk(Activity context) {
        mContext = context;
        PlatformInterface.setDomainHost(14);
        readConfig();
        doInit();
    }

    @Override
    public void doInit() {
        // Activity.runOnUiThread runs the block at once when called on the main thread and queues
        // it otherwise. Any exception from configure or the setters is logged here and never
        // reaches the constructor.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SelriFen.getInstance().configure(mContext,
                            new GMOSDKCallback() {
                                // When the login view closes without a logged-in user, the game
                                // gets a cancel with argument 1. When a user is logged in, this
                                // callback reports nothing to the game.
                                public void onCloseLoginView() {
                                    Log.e(TAG, "onCloseLoginView ok");
                                    if (SelriFen.getInstance().isUserLoggedIn()) {
                                        Log.e(TAG, "logged-in");
                                    } else {
                                        Log.e(TAG, "not logged-in");
                                        PlatformInterface.LoginCancelNormal(1);
                                    }
                                }

                                public void onClosePaymentView() {
                                    Log.e(TAG, "onClosePaymentView ok");
                                }

                                public void onGetPhonenumber(String gmoSDKPhone) {
                                    Log.e(TAG, gmoSDKPhone);
                                }

                                public void onPaymentSuccess(
                                        GMOPaymentResult paymentResult,
                                        String packageId) {
                                    // 支付成功回调
                                    Log.e(TAG, "****onPaymentSuccess");
                                    try {
                                        // Reports billNo as doPay last set it. Exceptions are
                                        // swallowed so that a failure on the game side does not
                                        // propagate back into the SDK callback.
                                        PlatformInterface.doPayCallback(billNo);
                                    } catch (Exception ex) {
                                    }
                                }

                                public void onShareFacebookFail(
                                        GMOUserLoginResult result) {
                                }

                                public void onShareFacebookSuccess(
                                        GMOUserLoginResult result) {
                                }

                                public void onUpdatePhonenumber(
                                        String gmoSDKPhone) {
                                    Log.e(TAG, gmoSDKPhone);
                                }

                                public void onUserLoginSuccess(
                                        GMOUserLoginResult result) {
                                    Log.e(TAG, "user " + result.getUserName()
                                            + " has logged in...");

                                    // Posted through runOnUiThread so that the visibility change
                                    // runs on the main thread, whatever thread delivers this
                                    // callback.
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SelriFen.getInstance()
                                                    .setSDKButtonVisibility(true);
                                        }
                                    });

                                    // Uses the same argument layout as doLogin: the user id twice,
                                    // empty strings for the other two fields and the access token
                                    // last.
                                    PlatformInterface.LoginSuccess("",
                                            result.getUserId(),
                                            result.getUserId(), "",
                                            result.getAccessToken());
                                }

                                public void onUserLogout(String userName) {
                                    Log.e(TAG, "user " + userName
                                            + " has logged out...");

                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SelriFen.getInstance()
                                                    .setSDKButtonVisibility(
                                                            false);
                                        }
                                    });
                                    // The game is told about the logout right away, while the
                                    // button hide is posted and may run after this call.
                                    PlatformInterface.PlatformToGameLogoutNormal();
                                }
                            });
                    // Applied in the same main-thread block, right after configure. The session is
                    // kept between launches and the login dialog is not shown automatically, so
                    // login starts when doLogin calls showLoginView.
                    SelriFen.getInstance().setHideWelcomeView(false)
                            .setKeepLoginSession(true)
                            .setAutoShowLoginDialog(false);
                } catch (Exception e) {
                    Log.e(TAG, "SDK configure failed", e);
                }
            }
        });
    }

    @Override
    public void doSdkStatistics() {

    }

    @Override
    public void doSdkNotifyZone() {

    }

    @Override
    public void doLevelChange() {
        try {
            // The level is read from the game side on each call. An exception from GetLevel or
            // from trackLevel is dropped, so a level change can go unreported without any error.
            int roleLevel = PlatformInterface.GetLevel();
            SelriFen.getInstance().trackLevel(roleLevel);
        } catch (Exception ex) {
        }
    }

    @Override
    public void doActivateStaticstics() {

    }

    @Override
    public void doIntoGameStaticstics() {
        try {
            String role_id = PlatformInterface.GetRoleID(); // 角色ID
            String role_nickname = PlatformInterface.GetRoleName(); // 角色昵称
            String zone_id = PlatformInterface.getGsId(); // 区服ID
            String zone_nickname = PlatformInterface.GetZoneName(); // 区服昵称
            // The argument order differs from the local variable order: role name, role id, zone
            // name, zone id.
            SelriFen.getInstance().setRoleWithRoleName(role_nickname,
                    role_id, zone_nickname, zone_id);
        } catch (Exception e) {
        }
    }

    @Override
    public void doLogin() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A session kept by setKeepLoginSession skips the login view. Success is reported
                // at once with the stored token and user id, and no SDK callback is involved.
                if (SelriFen.getInstance().isUserLoggedIn()) {
                    // SDK按钮设置为显示状态
                    SelriFen.getInstance().setSDKButtonVisibility(true);

                    GMOUserLoginResult ret = SelriFen.getInstance()
                            .getUserInfo();
                    String token = ret.getAccessToken();
                    String userid = ret.getUserId();
                    // 账号+玩家id+玩家name+标识符(GM等)+token
                    PlatformInterface.LoginSuccess("", userid, userid, "", token);
                } else {
                    SelriFen.getInstance().showLoginView();
                }
            }
        });
    }

    @Override
    public void doRegister() {

    }

    @Override
    public void GameToPlatformLogout() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelriFen.getInstance().logout();
            }
        });
    }
    @Override
    public void doBBS() {

    }

    @Override
    public void doFeedback() {

    }

    @Override
    public void doPay(Bundle bundle) {
        // Bundle getters return 0 for missing numeric keys and null for missing string keys.
        // billNo is overwritten before anything else, so a new doPay changes the order that an
        // earlier, unfinished payment would report.
        float moneyAmount = bundle.getFloat("MONEY");
        billNo = bundle.getString("ORDER_STRING");
        String itemID = bundle.getString("PAY_ITEM_STRING");
        String itemName = bundle.getString("PAY_ITEM_NAME");
        int itemNum = bundle.getInt("PAY_ITEM_NUM");

        Log.i(TAG, "moneyAmount = " + moneyAmount + " , itemID = " + itemID + " , order = " + billNo
                + " , itemName = " + itemName + " , itemNum = " + itemNum);

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Role and zone are sent again right before the payment view opens. The amount
                    // and item fields read above are only logged, never passed to the SDK.
                    String role_id = PlatformInterface.GetRoleID(); // 角色ID
                    String role_nickname = PlatformInterface.GetRoleName(); // 角色昵称
                    String zone_id = PlatformInterface.getGsId(); // 区服ID
                    String zone_nickname = PlatformInterface.GetZoneName(); // 区服昵称
                    SelriFen.getInstance().setRoleWithRoleName(role_nickname,
                            role_id, zone_nickname, zone_id);
                    SelriFen.getInstance().showPaymentView();
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void doSdkOther(int flag, String msg) {

    }

    @Override
    public void doCenter(int flag, String msg) {

    }

    @Override
    public int exitGame() {
        // Always 0, whatever state the SDK is in.
        return 0;
    }

    @Override
    public String getPlatFormName() {
        // Fixed platform name returned to the caller.
        return "yuenan";
    }

    @Override
    public int getPlatFormId() {
        return 0;
    }

    @Override
    public String getDownloadUrl() {
        return null;
    }

    /**
     * Only onDestroy below does any work; the plugin interface still forwards each of these hooks
     * here.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
	public void onResume() {
	}


    @Override
    public void onPause() {
	}

	@Override
	public void onStop() {
	}

    @Override
    public void onBackPressed() {

	}

    @Override
    public void onDestroy() {
         // destroySDK is posted to the main thread, so when this call comes from off the main
         // thread it may run after this method has returned.
         mContext.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 SelriFen.getInstance().destroySDK();
             }
         });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	}

    @Override
    public void TotalUI(String str) {

	}

    @Override
    public void showLogo() {

    }

    @Override
    public void startCopyFiles() {

	}

    @Override
	public void doAntiAddictionQuery(String uid, String accesstoken) {

	}

    /**
     * Activity results reach this adapter but are not passed on to the SDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

    @Override
	public void doFacebookShare(String title, String subtitle, String description,String image, String url) {
	}

	/* 回调权限接口 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
