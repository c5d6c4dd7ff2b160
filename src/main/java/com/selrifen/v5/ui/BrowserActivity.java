/*
 * Hosts a WebView screen with a toolbar and, when a stored menu JSON is present, a side drawer
 * whose entries load other pages into the same WebView. onCreate sets up services first, then
 * reads the "title" and "url" extras, builds the toolbar and drawer, configures the WebView and
 * loads the page. Link interception in startWebView handles a signed phone-number callback, or
 * starts a two-step login (request token to access token, then user info) that stores the account
 * in encrypted preferences and posts a LoginSuccess event, or loads the link in place. One
 * ProgressDialog is shown before loads and network calls and dismissed when a page finishes or a
 * response arrives.
 */
package com.selrifen.v5.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.GMOWebAppCallback;
import com.selrifen.v5.R;
import com.selrifen.v5.adapter.CustomDrawerAdapter;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.DrawerItem;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.network.WebAppInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Showing a webview with a action bar contains Account, Logout menu
 */
public class BrowserActivity extends AppCompatActivity {
	private static final String TAG = "GamotaSDK_" + BrowserActivity.class.getSimpleName();
	private WebView webView;
	/**
	 * Overwritten in onCreate by the "url" intent extra, so this default is not what loads when
	 * the activity starts; a missing extra makes it null.
	 */
	private String urlLink = "https://www.game-portal.example";
	private String title = "game";
	/**
	 * Set to the activity itself in initService; used for dialogs, preferences and the network
	 * operator, and cast back to Activity for the drawer toggle.
	 */
	private Context mContext;
	private ProgressDialog progressDialog;
	Toolbar toolbar;
	private ListView mDrawerList;
	/**
	 * drawer, adapter and dataList are assigned only in getListMenu when the stored menu JSON
	 * parses; otherwise they stay null and no drawer is wired.
	 */
	DrawerLayout drawer;
	CustomDrawerAdapter adapter;
	List<DrawerItem> dataList;
	private GamotaPreferencesHelper preferenceHelper;
	private Picasso picasso;
	private NetworkOperator networkOperator;
	private EncryptedPreferences encryptedPreferences;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_gamota_activity_browser);

		// Initiate Service
		initService();

		// title must be read before initInstances, which puts it on the toolbar.
		title = getIntent().getStringExtra("title");
		urlLink = getIntent().getStringExtra("url");
		// getListMenu hands toolbar to the drawer toggle, so initInstances has to run first.
		initInstances();
		getListMenu();
		webView = findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setDomStorageEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Wide viewport plus overview mode makes pages open zoomed out to fit the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowFileAccess(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setBlockNetworkImage(false);
		// setMixedContentMode exists only from API 21, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webView.setWebChromeClient(new WebChromeClient());
		startWebView(urlLink);
	}

	/**
	 * Must run before getListMenu and startWebView: mContext is set first because every later line
	 * here uses it, and getListMenu reads preferenceHelper and networkOperator.
	 */
	private void initService() {
		mContext = this;
		preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
		picasso = Picasso.with(mContext);
		progressDialog = new ProgressDialog(mContext);
		networkOperator = NetworkOperator.getInstance().init(mContext);
		encryptedPreferences = new EncryptedPreferences.Builder(mContext)
				.withEncryptionPassword("ENCRYPTION_PASSWORD_PLACEHOLDER")
				.build();
	}

	/**
	 * Called from onCreate and again by SelectItem for each drawer choice; each call registers the
	 * "Android" script bridge and a new client, shows the progress dialog and loads url.
	 */
	@SuppressLint("NewApi")
	private void startWebView(String url) {

		// A page script calling logout through the "Android" bridge opens the confirmation dialog.
		webView.addJavascriptInterface(new WebAppInterface(this, new GMOWebAppCallback() {
			@Override
			public void onLogout() {
				confirmLogout();
			}

			@Override
			public void callbackURI(String uri, String appId) {

			}

			@Override
			public void onInappBilling(String packageItem) {

			}
		}), "Android");

		// Dismissed by onPageFinished below.
		showDialog();

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uriInfo = Uri.parse(url);
				String scheme = uriInfo.getScheme();
				// Three cases: a scheme of "fb" plus the Facebook app id is a phone-number
				// callback, the SSO host starts the login exchange, anything else loads in this
				// same WebView. Returning true in every case means the WebView never follows a
				// link on its own.
				if (scheme.equals("fb" + Util.getFacebookAppId(mContext))) {
					String phone = uriInfo.getQueryParameter("gmoSDKPhone");
					String sign = uriInfo.getQueryParameter("gmoSDKSign");
					// The signature must equal the SHA-1 of the phone followed by a fixed suffix;
					// a missing phone parameter concatenates as the text "null", so a hash is
					// still computed.
					String genGmoSDKSign = Util.SHA1(phone + "|SIGN_SALT_PLACEHOLDER");

					// Only a matching signature stores the phone and notifies the SDK callback;
					// the activity finishes either way.
					if (sign != null && sign.equals(genGmoSDKSign)) {
						encryptedPreferences.edit()
								.putString("phonestr", phone).apply();

						if(SelriFen.getInstance().sdkCallback!=null)
							SelriFen.getInstance().sdkCallback.onUpdatePhonenumber(phone);
					}

					finish();
				} else if("sso.login.example".equals(uriInfo.getHost())){
					// Absent from the URL, request_token is null and is passed on unchanged.
					String request_token = uriInfo.getQueryParameter("request_token");
					getAccessToken("CLIENT_ID_PLACEHOLDER", "access_token", request_token);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dimissDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}
		};

		webView.setWebViewClient(webViewClient);
		webView.loadUrl(url);
	}

	/**
	 * First login step: trades the request token for an access token, then chains to getInfoUser.
	 * Each outcome dismisses the dialog before handling the response.
	 */
	private void getAccessToken(String client_id, String grant_type, String request_token) {
		showDialog();
		networkOperator.getAccessToken(client_id, grant_type, request_token,
			new CancelableCallback<ResponseBody>() {

				@Override
				public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
					dimissDialog();
					// A null result is treated as failure: error dialog plus a LoginError event.
					JSONObject jsonObject = JsonUtil.getResponseData(response);
					if (jsonObject != null) {
						try {
							// A response without "access_token" throws here and lands in the
							// catch, which also posts LoginError.
							String access_token = jsonObject.getString("access_token");
							getInfoUser(access_token);
						} catch (Exception e) {
							e.printStackTrace();
							ErrorNotifier.showErrorDialog(mContext, e.getMessage());
							EventBus.getDefault().post(getString(R.string.com_gamota_error),
									"LoginError");
						}
					} else {
						ErrorNotifier.showErrorDialog(mContext, getString(R.string.com_gamota_error));
						EventBus.getDefault().post(getString(R.string.com_gamota_error), "LoginError");
					}
				}

				@Override
				public void onFailure(Throwable error) {
					dimissDialog();
					error.printStackTrace();
					ErrorNotifier.showErrorDialog(mContext, error.getMessage());
					EventBus.getDefault().post(getString(R.string.com_gamota_error),
							"LoginError");

				}
			});
	}

	/**
	 * Second login step: fetches the user profile for the access token and passes it to
	 * loginSuccess.
	 */
	private void getInfoUser(String access_token) {
		showDialog();
		networkOperator.getInfoUser(access_token, new CancelableCallback<ResponseBody>() {
			@Override
			public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
				dimissDialog();
				JSONObject jsonObject = JsonUtil.getResponseData(response);
				if (jsonObject != null) {
					try {
						loginSuccess(access_token, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
						ErrorNotifier.showErrorDialog(mContext, e.getMessage());
					}
				} else {
					ErrorNotifier.showErrorDialog(mContext, getString(R.string.com_gamota_error));
					EventBus.getDefault().post(getString(R.string.com_gamota_error), "LoginError");
				}
            }

			@Override
			public void onFailure(Throwable error) {
				dimissDialog();
				error.printStackTrace();
				ErrorNotifier.showErrorDialog(mContext, error.getMessage());
				EventBus.getDefault().post(getString(R.string.com_gamota_error),
						"LoginError");

			}
		});
	}

	/**
	 * "email" is optional and defaults to an empty string; "user_id" and "username" are required.
	 * Their getString calls run while the editor chain is built, so a missing key throws before
	 * apply and nothing is stored.
	 */
	private void loginSuccess(String access_token, JSONObject jsonObject)
			throws JSONException {
		String loginType = "login_appota";
		String email = "";
		if (jsonObject.has("email")) {
			email = jsonObject.getString("email");
		}

		encryptedPreferences.edit()
				.putString("accessToken", access_token)
				.putString("userId", jsonObject.getString("user_id"))
				.putString("userName", jsonObject.getString("username"))
				.putString("userEmail", email)
				.putString("loginType", loginType)
				.putBoolean("isLogin", true)
				.apply();

		GMOUserLoginResult result = new GMOUserLoginResult();
		result.setUserName(jsonObject.getString("username"));
		result.setLoginType(loginType);
		result.setUserId(jsonObject.getString("user_id"));
		result.setEmail(email);
		// The token in the result comes from the profile's own "access_token" key, not the
		// parameter; if that key is absent the exception comes after the preferences were already
		// applied and no event is posted.
		result.setAccessToken(jsonObject.getString("access_token"));
		result.setPackageName(mContext.getPackageName());
		// Posted before finish so listeners receive the login while this screen closes.
		EventBus.getDefault().post(result, "LoginSuccess");

		finish();
	}

	private void initInstances() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Yes posts true under "EventLogout" and closes the screen; Cancel only dismisses the dialog.
	 */
	private void confirmLogout() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					EventBus.getDefault().post(true, "EventLogout");
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.com_gamota_logout_confirm))
				.setPositiveButton(mContext.getString(R.string.com_gamota_logout_confirm_yes),
						dialogClickListener)
				.setNegativeButton(mContext.getString(R.string.com_gamota_logout_confirm_cancel),
						dialogClickListener).show();
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Type "lo" marks the Logout entry that getListMenu appends last.
			if (dataList.get(position).getType().equals("lo")) {
				confirmLogout();
			} else {
				SelectItem(position);
			}
		}
	}

	/**
	 * Retitles the toolbar, reloads the WebView with the item's link, marks the row checked and
	 * closes the drawer.
	 */
	public void SelectItem(int possition) {

		getSupportActionBar().setTitle(dataList.get(possition).getItemName());
		startWebView(dataList.get(possition).getLink());
		mDrawerList.setItemChecked(possition, true);
		drawer.closeDrawer(mDrawerList);
	}

	/**
	 * Builds the drawer from the stored JSON's "listFunction" array; each entry needs "link",
	 * "type", "title", "category" and "status", while "image" is optional. An empty stored string
	 * skips everything, leaving no drawer.
	 */
	private void getListMenu() {
		try {
			String decrypt_data = preferenceHelper.getFloatMenuJsonString();
			if (!TextUtils.isEmpty(decrypt_data)) {
				JSONObject jsonObject = new JSONObject(decrypt_data);
				JSONArray jsonArray = jsonObject.getJSONArray("listFunction");
				dataList = new ArrayList<DrawerItem>();
				int length = jsonArray.length();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						JSONObject itemsObj = jsonArray.getJSONObject(i);
						String image = "";
						if (itemsObj.has("image")) {
							image = itemsObj.getString("image");
						}
						String linkMenu = itemsObj.getString("link");

						if (itemsObj.getString("type").equals("ng")) {
							String adsId = preferenceHelper.getGoogleAdvertising();
							String token = networkOperator
									.generateTokenPayment(adsId, "android");
							linkMenu = itemsObj.getString("link") + "?token=" + token;
						} else if (itemsObj.getString("type").equals("na")) {
							String adsId = preferenceHelper.getGoogleAdvertising();
							String token = networkOperator.generateTokenPayment(adsId, "");
							linkMenu = itemsObj.getString("link") + "?token=" + token;
						}

						dataList.add(new DrawerItem(itemsObj.getString("title"), image,
								linkMenu, itemsObj.getString("type"), itemsObj
										.getString("category"), itemsObj.getString("status")));
					}
				}
				// Appended even when the array is empty, so a drawer always has at least this
				// entry.
				dataList.add(new DrawerItem("Logout", "", "", "lo", "lo", "on"));
				drawer = findViewById(R.id.drawer_layout);
				mDrawerList = findViewById(R.id.left_drawer);
				adapter = new CustomDrawerAdapter(mContext, R.layout.custom_drawer_item, dataList,
						picasso);
				mDrawerList.setAdapter(adapter);
				mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
				// Ties the drawer to the toolbar's navigation icon; syncState sets that icon to
				// match the drawer's current state.
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle((Activity) mContext,
						drawer, toolbar, R.string.com_gamota_account, R.string.com_gamota_account);
				drawer.setDrawerListener(toggle);
				toggle.syncState();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorNotifier.showErrorDialog(
					mContext,
					new StringBuilder().append(mContext.getString(R.string.com_gamota_error))
							.append(". JsonObject = null").toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browser, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;
		// The close action ends the screen; other items go to the default handling.
		if (item.getItemId() == R.id.browser_menu_close) {
			consumed = true;
			finish();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the key-down action is consumed: back walks the WebView history while any
			// exists, and closes the screen once it is empty.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (webView.canGoBack()) {
					progressDialog.setMessage("Loading...");
					progressDialog.show();
					webView.goBack();
					dimissDialog();
				} else {
					finish();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void goFullScreen() {
		// Each flag is toggled with XOR, so a second call restores the previous state. For
		// example, if HIDE_NAVIGATION is already set, this call clears it.
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	private void showDialog() {
		// The isShowing check keeps a load that starts while the dialog is up from calling show a
		// second time.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void dimissDialog() {
		// No null check here; this relies on initService having created the dialog.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
