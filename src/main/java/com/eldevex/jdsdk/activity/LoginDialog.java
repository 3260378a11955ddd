/*
 * Runs an SDK sign-in flow inside one Activity whose layout holds several panels: phone
 * registration, account login, password recovery, an image-code check and customer service. Clicks
 * move between panels only by toggling their visibility, and each panel's views are looked up and
 * wired when it is first shown. An SMS code request stores the server's msg_action_key in
 * msgActionKey, and the later code check sends it back. An image code is loaded under a random
 * actionKey that the image-code submission returns with the typed code. Successful checks hand the
 * static mLoginListener and a 30-second progress dialog to LoginRequester or AccountLogin, and
 * isBack records which panel customer service returns to.
 */
package com.eldevex.jdsdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.adapter.LoginUserAdapter;
import com.eldevex.jdsdk.login.AccountLogin;
import com.eldevex.jdsdk.login.LoginRequester;
import com.eldevex.jdsdk.utils.ActionKeyGenerator;
import com.eldevex.jdsdk.utils.CodeCountDownTimer;
import com.eldevex.jdsdk.utils.InputWatcher;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;
import com.eldevex.jdsdk.utils.ResourceUtils;
import com.eldevex.jdsdk.utils.SdkInitializer;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.eldevex.jdsdk.utils.Validator;
import com.eldevex.jdsdk.listener.ButtonStateListener;
import com.eldevex.jdsdk.listener.LoginCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Activity directly. Every view is found by resource name through ResourceUtils on the
 * single layout set in onCreate, so a renamed layout id fails only when the panel that uses it is
 * wired.
 */
public class LoginDialog extends Activity {
    /**
     * Panel containers for login and registration. Their visibility is the only state that decides
     * which screen the user sees; they are bound once in initView.
     */
    View login;
    View register;
    private View findPwd;
    private View customerService;
    View userRegister;
    private String SDKScreenOrientation;
    private Button btFindpwdCode;
    /**
     * Bound to the main looper, so onFind can post its UI updates here from whatever thread
     * RemoteRequest delivers results on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    EditText etFindpwdPhone;
    EditText etFindpwdCode;
    private EditText etImgCode;
    private Button btFind;
    private TextView tvFindPwdBack;
    TextView tvDropDown;
    private TextView tvForget;
    private Button btLogin;
    private LoginUserAdapter loginUserAdapter;
    private ListPopupWindow listPopupWindow;
    private ImageView imgCode;
    private Random random;
    /**
     * Empty until requestImgCode runs. The image-code submission sends whatever key loaded the
     * latest image, so reloading the image also changes the key the next submission uses.
     */
    private String actionKey = "";
    private String username;
    private String password;
    private TextView tvVersionNumber;
    private String kf;
    private String kf_phone;
    private TextView tvServiceKF;
    private TextView tvServiceTelPhone;
    private TextView tvServiceBack;
    private String aesPassword;
    private EditText etPassword;
    private EditText etMsgCode;
    Button btnMsgCode;
    /**
     * Taken from result.msg_action_key after a successful SMS code request, and sent with the code
     * checks in phoneRegister and onFind. It stays 0 if no request has succeeded in this instance,
     * and each new request overwrites it.
     */
    int msgActionKey;
    private TextView tvContactService;
    private String resultPassword;
    EditText etRegisterPhone;
    EditText etUsername;
    Activity mActivity;
    private String game_id;
    private String package_id;
    /**
     * Static, so its contents outlive any single LoginDialog. The username drop-down is built from
     * it and refuses to open while it is empty.
     */
    public static List<String> listUsername = new ArrayList<>();
    /**
     * Request code used to match the CALL_PHONE permission answer in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_CALL_PHONE = 100;

    public static boolean isLogin = false;
    public static boolean isRegist = false;
    //是否是新用户
    public static boolean isTheNew = false;
    /**
     * Static listener handed unchanged to every login call below, so it must be set before a login
     * button is pressed; whatever value it holds at that moment is what the login helpers receive.
     */
    public static LoginCallback mLoginListener;
    /**
     * Points at the live instance from onCreate until onDestroy. onDestroy clears it only if it
     * still points at that instance.
     */
    public static Activity Instance;
    /**
     * True while the registration panel is where customer service was opened from, false once
     * loginView has run. contactCustomerService hides the matching panel and onServiceBack shows
     * it again.
     */
    boolean isBack = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // SdkInitializer.init runs before setContentView, so SDK setup is done before any view is
        // inflated or looked up.
        super.onCreate(savedInstanceState);
        SdkInitializer.init(this);
        setContentView(ResourceUtils.getLayoutId(this, "jd_login_dialog"));
        // This local variable shadows the static isLogin field, which keeps its value. The extra
        // defaults to true, which keeps the layout's own starting panel; false switches straight
        // to the account login panel.
        boolean isLogin = getIntent().getBooleanExtra("isLogin", true);
        // mActivity must be assigned before initView, because every ResourceUtils lookup below
        // passes it as the context.
        Instance = this;
        mActivity = this;
        // App and channel ids come from manifest meta-data and are added to the
        // phone-registration, recovery and login requests; if the entries are absent, whatever
        // MetaDataUtils returns is sent as is.
        game_id = MetaDataUtils.getValue(mActivity, "JDAppId");
        package_id = MetaDataUtils.getValue(mActivity, "JDChannelId");
        initView();
        if (!isLogin) {
            register.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            // loginView must run after login is made visible, because etCheck inside it installs
            // the input watcher only while the login panel is visible.
            loginView();
            isBack = true;
        }

    }

    /**
     * Binds the five panel containers, then wires only the phone-registration panel. The other
     * panels are wired lazily by the handlers that reveal them.
     */
    private void initView() {
        register = findViewById(ResourceUtils.getId(mActivity, "jd_regist"));
        login = findViewById(ResourceUtils.getId(mActivity, "jd_login"));
        findPwd = findViewById(ResourceUtils.getId(mActivity, "jd_findpwd"));
        customerService = findViewById(ResourceUtils.getId(mActivity, "jd_servie"));
        userRegister = findViewById(ResourceUtils.getId(mActivity, "jd_user_register"));
        phoneRegistView();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key reaches Activity's default handling, which finishes the Activity and
        // so leaves the flow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Every other key returns false without being passed to super.
        return false;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Returns false for every key without calling super, so Activity's default key-up handling
        // is skipped.
        return false;
    }

    /**
     * Wires the registration panel: the SMS code button, the register button, one-click
     * registration, customer service and the switch to account login.
     */
    private void phoneRegistView() {
        etRegisterPhone = (EditText) findViewById(ResourceUtils.getId(mActivity, "et_register_phone"));
        etMsgCode = (EditText) findViewById(ResourceUtils.getId(mActivity, "jd_et_msg_code"));
        btnMsgCode = (Button) findViewById(ResourceUtils.getId(mActivity, "jd_bt_find_msgCode"));
        btnMsgCode.setOnClickListener(onGetMsgCode);
        findViewById(ResourceUtils.getId(mActivity, "jd_bt_phone_register")).setOnClickListener(phoneRegister);
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_one_click_registration")).setOnClickListener(oneClickRegistration);
        // Registration is now the panel customer service returns to.
        isBack = true;
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_contact_customer_service")).setOnClickListener(contactCustomerService);
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_account_login")).setOnClickListener(accountLogin);
    }

    /**
     * Starts a one-click login without any input check, passing a progress dialog that shows a
     * toast after 30 * 1000L = 30000 ms.
     */
    View.OnClickListener oneClickRegistration = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            CoolProgressBarDialog progressDialog = CoolProgressBarDialog.createMsgProgressDialog(mActivity, "快速登录中，请稍后......"
                    , 30 * 1000L, new CoolProgressBarDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(CoolProgressBarDialog dialog) {
                    ToastUtils.show(mActivity, "连接超时,请检查下网络!");
                }
            });
            LoginRequester.oneClickLogin(mActivity, game_id, package_id, mLoginListener, progressDialog);
        }
    };

    /**
     * Shared by the registration and login panels. isBack tells which of the two is on screen, so
     * only that one is hidden before customer service is shown.
     */
    View.OnClickListener contactCustomerService = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isBack) {
                isBack=true;
                register.setVisibility(View.GONE);
            } else {
                isBack=false;
                login.setVisibility(View.GONE);
            }
            customerService.setVisibility(View.VISIBLE);
            // serviceView rebinds and refills the service panel every time, so preference values
            // stored since the last visit appear.
            serviceView();
        }
    };

    /**
     * Switches from registration to account login. loginView runs on every switch, which re-reads
     * saved credentials and re-sets each listener.
     */
    View.OnClickListener accountLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            register.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            loginView();
        }
    };

    /**
     * Wires the shared image-code panel for registration. The phone number comes from
     * etRegisterPhone, and a passed check returns to the registration panel.
     * initFindPwdGetCodeView wires the same view ids, so whichever of the two ran last owns the
     * back link and the submit button.
     */
    final void initGetCodeView() {
        etImgCode = (EditText) findViewById(ResourceUtils.getId(mActivity, "et_img_code"));
        imgCode = (ImageView) findViewById(ResourceUtils.getId(mActivity, "img_code"));
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_code_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back link returns to registration. actionKey and msgActionKey keep their
                // current values.
                register.setVisibility(View.VISIBLE);
                userRegister.setVisibility(View.GONE);
            }
        });
        findViewById(ResourceUtils.getId(mActivity, "layout_getCode")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image area loads a new image under a new actionKey, so the code
                // typed must match the latest image.
                requestImgCode();
            }
        });
        findViewById(ResourceUtils.getId(mActivity, "jd_bt_submission_code")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is checked again here because it is read from the registration field,
                // which the user may have edited since the SMS request.
                final String phone = etRegisterPhone.getText().toString();
                String imgcode = etImgCode.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(mActivity, "请输入手机号！");
                    return;
                } else if (!Validator.isPhoneNumber(phone)) {
                    ToastUtils.show(mActivity, "手机格式有误！");
                    return;
                }
                if (TextUtils.isEmpty(imgcode)) {
                    ToastUtils.show(mActivity, "请输入验证码！");
                    return;
                }
                // The request carries the phone, the typed image code and the actionKey of the
                // image on screen.
                String url = "https://api.sdk.example/index.php?r=user/phonekey&phone=" + phone +
                        "&code=" + imgcode + "&action_key=" + actionKey;
                RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            final String message = jsonObject.getString("message");
                            // On code 1 the new msg_action_key replaces any earlier one before the
                            // UI switches, so a later phoneRegister check sends this key.
                            if (code == 1) {
                                msgActionKey = jsonObject.getJSONObject("result").getInt("msg_action_key");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        register.setVisibility(View.VISIBLE);
                                        userRegister.setVisibility(View.GONE);
                                        // Counts down on btnMsgCode for 60000 ms in 1000 ms steps,
                                        // that is 60 ticks.
                                        CodeCountDownTimer downTimer = new CodeCountDownTimer
                                                (LoginDialog.this, btnMsgCode, 60000, 1000);
                                        downTimer.start();
                                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Every non-1 code shows the same fixed error toast; the
                                        // server's message is not shown.
                                        ToastUtils.show(mActivity, "验证码错误！");
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            // A malformed response is only printed; the panel stays as it is with
                            // no toast.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // Loads the first image and key as soon as the panel is wired.
        requestImgCode();
    }

    /**
     * Asks the server to send an SMS code to the registration phone. Code 1 starts the countdown,
     * code 11004 switches to the image-code panel, and any other code shows the server's message.
     */
    private View.OnClickListener onGetMsgCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String phone = etRegisterPhone.getText().toString();
            // Validation order: empty phone first, then format. Each failure shows its own toast
            // and sends nothing.
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(mActivity, "请输入手机号！");
                return;
            } else if (!Validator.isPhoneNumber(phone)) {
                ToastUtils.show(mActivity, "手机格式有误！");
                return;
            }
            String url = "https://api.sdk.example/index.php?r=user/getphonekey&phone=" + phone;
            RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // The whole response is written to the log.
                    LogUtils.logInfo(LoginDialog.class, "直接获取短信验证码：" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        final String message = jsonObject.getString("message");
                        if (code == 1) {
                            msgActionKey = jsonObject.getJSONObject("result").getInt("msg_action_key");
                            // runOnUiThread moves the view changes onto the main thread, or runs
                            // them at once when the callback is already there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                    CodeCountDownTimer downTimer = new CodeCountDownTimer
                                            (LoginDialog.this, btnMsgCode, 60000, 1000);
                                    downTimer.start();
                                    // Makes the phone field unfocusable, so the number cannot be
                                    // edited between the SMS request and the check. phoneRegister
                                    // makes it focusable again only when a check fails.
                                    etRegisterPhone.setFocusable(false);
                                    etRegisterPhone.setFocusableInTouchMode(false);
                                }
                            });
                        } else if (code == 11004) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Code 11004 hides registration and shows the image-code
                                    // panel. initGetCodeView re-wires that panel each time and
                                    // loads a fresh image.
                                    register.setVisibility(View.GONE);
                                    userRegister.setVisibility(View.VISIBLE);
                                    initGetCodeView();
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(mActivity, message);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Verifies the SMS code together with msgActionKey, phone and ids, with auto_login=true. Code
     * 1 starts a phone login, code 2 logs in with the returned access token, and any other code
     * shows the server message.
     */
    private View.OnClickListener phoneRegister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String phone = etRegisterPhone.getText().toString();
            final String msgCode = etMsgCode.getText().toString();
            // Checks run in order: phone empty, phone format, SMS code empty. The first failure
            // shows a toast and ends the click.
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(mActivity, "请输入手机号！");
                return;
            } else if (!Validator.isPhoneNumber(phone)) {
                ToastUtils.show(mActivity, "手机格式有误！");
                return;
            } else if (TextUtils.isEmpty(msgCode)) {
                ToastUtils.show(mActivity, "请输入短信验证码！");
                return;
            }
            // msgActionKey is whatever the last successful SMS request stored, or 0 if there was
            // none.
            String url = "https://api.sdk.example/index.php?r=user/checkphonekey&code=" + msgCode + "&msg_action_key=" +
                    msgActionKey + "&phone=" + phone + "&auto_login=true&package_id=" + package_id + "&game_id=" + game_id;
            RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
                @Override
                public void onResult(final String result) {
                    // the response may carry an access token, so it is not logged
                    LogUtils.logInfo(LoginDialog.class, "校验短信验证码 result received");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        final String message = jsonObject.getString("message");
                        if (code == 1) {
                            //执行登陆流程
                            LoginDialog.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CoolProgressBarDialog progressDialog = CoolProgressBarDialog.createMsgProgressDialog(mActivity, "快速登录中，请稍后......"
                                            , 30 * 1000L, new CoolProgressBarDialog.OnTimeOutListener() {
                                        @Override
                                        public void onTimeOut(CoolProgressBarDialog dialog) {
                                            ToastUtils.show(mActivity, "连接超时,请检查下网络!");
                                        }
                                    });
                                    LoginRequester.phoneLogin(mActivity, phone, game_id, package_id, mLoginListener, progressDialog);
                                }
                            });
                        } else if (code == 2) {
                            //会有access_token 执行登陆流程
                            LoginDialog.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Code 2 hands the raw response to checkPhoneLogin, which
                                    // reads result.access_token from it.
                                    checkPhoneLogin(result);

                                }
                            });
                        } else {
                            LoginDialog.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(mActivity, message);
                                    // Undoes the lock set by onGetMsgCode so the user can correct
                                    // the number and retry.
                                    etRegisterPhone.setFocusableInTouchMode(true);
                                    etRegisterPhone.setFocusable(true);
                                    etRegisterPhone.requestFocus();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * fetch login views
     */
    private void loginView() {
        // Re-finds the login controls on every call; findViewById returns the same views each
        // time, so the listeners below simply replace earlier ones.
        etUsername = (EditText) findViewById(ResourceUtils.getId(mActivity, "jd_et_login_username"));
        etPassword = (EditText) findViewById(ResourceUtils.getId(mActivity, "jd_et_login_password"));
        btLogin = (Button) findViewById(ResourceUtils.getId(mActivity, "jd_bt_login"));
        tvDropDown = (TextView) findViewById(ResourceUtils.getId(mActivity, "jd_login_drop_down"));
        tvForget = (TextView) findViewById(ResourceUtils.getId(mActivity, "jd_tv_login_forget"));
        // Must run while the login panel is visible, otherwise no input watcher is installed.
        etCheck();
        String savedUsername = PreferenceHelper.getInstance(mActivity).getString("username");
        String savedPassword = PreferenceHelper.getInstance(mActivity).getString("password");
        // Saved credentials are filled in only when both are non-empty; otherwise whatever the
        // fields already hold stays.
        if (!TextUtils.isEmpty(savedUsername) && !TextUtils.isEmpty(savedPassword)) {
            etUsername.setText(savedUsername);
            etPassword.setText(savedPassword);
        }
        etUsername.setOnTouchListener(userList);
        // Focusing the password field clears it, including a prefilled saved password.
        etPassword.setOnFocusChangeListener(clearPwd);
        btLogin.setOnClickListener(mOnLogin);
        tvForget.setOnClickListener(mFindPwd);
        // Login is now the panel customer service returns to.
        isBack = false;
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_customerservice")).setOnClickListener(contactCustomerService);
        // Both this back link and the register link below return to registration and set isBack to
        // true, keeping it in step with the panel shown.
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_login_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setVisibility(View.GONE);
                register.setVisibility(View.VISIBLE);
                isBack = true;
            }
        });
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_account_number_register")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setVisibility(View.GONE);
                register.setVisibility(View.VISIBLE);
                isBack = true;
            }
        });
    }

    /**
     * Handle login user list
     */
    private View.OnTouchListener userList = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Every touch event on the field is logged, not only those that open the list.
            LogUtils.logInfo(LoginDialog.class, "motionEvent：" + motionEvent.getX());
            LogUtils.logInfo(LoginDialog.class, "etUsername：" + etUsername.getWidth());
            LogUtils.logInfo(LoginDialog.class, "tvDropDown：" + tvDropDown.getWidth());
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (motionEvent.getX() >= etUsername.getWidth() - tvDropDown.getWidth()) {
                    showListPopupWindow();
                    return true;
                }
            }
            // Touches elsewhere return false so the EditText handles them normally, for example to
            // place the cursor.
            return false;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView
            .OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes listUsername directly, which matches because showListPopupWindow
            // builds the adapter from that same list.
            etUsername.setText(listUsername.get(position));
            listPopupWindow.dismiss();
        }
    };
    /**
     * Handle when get focus auto clear pwd
     */
    private View.OnFocusChangeListener clearPwd = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LogUtils.logInfo(LoginDialog.class, "hasFocus:" + hasFocus);
            if (hasFocus) {
                etPassword.setText("");
            }
        }
    };
    /**
     * Validates the typed account and password with matchingLoginEt, which returns true when input
     * is invalid and has already shown why. Only then does it start the account login.
     */
    private View.OnClickListener mOnLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String account = etUsername.getText().toString();
            final String pwd = etPassword.getText().toString();
            if (matchingLoginEt(account, pwd)) {
                return;
            }
            CoolProgressBarDialog progressDialog = CoolProgressBarDialog.createMsgProgressDialog(mActivity, "快速登录中，请稍后......"
                    , 30 * 1000L, new CoolProgressBarDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(CoolProgressBarDialog dialog) {
                    ToastUtils.show(mActivity, "连接超时,请检查下网络!");
                }
            });
            // The trailing true is passed to AccountLogin.login unchanged.
            AccountLogin.login(mActivity, account, pwd, game_id, package_id, mLoginListener, progressDialog, true);
        }
    };
    /**
     * Leaves password recovery for the login panel. Countdowns and the locked phone field stay as
     * they are.
     */
    private View.OnClickListener onFindPsdBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login.setVisibility(View.VISIBLE);
            findPwd.setVisibility(View.GONE);
        }
    };
    /**
     * Hides login, shows recovery and re-wires its three controls on each visit.
     */
    private View.OnClickListener mFindPwd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            login.setVisibility(View.GONE);
            findPwd.setVisibility(View.VISIBLE);
            findPwdView();
        }
    };


    /**
     * Binds the recovery views and sets the back, get-code and submit handlers; onGetCode and
     * onFind both read etFindpwdPhone.
     */
    private void findPwdView() {
        tvFindPwdBack = (TextView) findViewById(ResourceUtils.getId(mActivity, "jd_tv_findpsd_back"));
        etFindpwdPhone = (EditText) findViewById(ResourceUtils.getId(mActivity, "jd_et_findpwd_phone"));
        etFindpwdCode = (EditText) findViewById(ResourceUtils.getId(mActivity, "jd_et_findpwd_code"));
        btFindpwdCode = (Button) findViewById(ResourceUtils.getId(mActivity, "jd_bt_findpwd_code"));
        btFind = (Button) findViewById(ResourceUtils.getId(mActivity, "jd_bt_find"));
        tvFindPwdBack.setOnClickListener(onFindPsdBack);
        btFindpwdCode.setOnClickListener(onGetCode);
        btFind.setOnClickListener(onFind);
    }


    /**
     * Loads a new image verification code under a fresh action key
     */

    private void requestImgCode() {
        // The Random is created on first use and reused afterwards.
        if (random == null) {
            random = new Random();
        }
        // The key is the generator's output followed by a random number from 0 to 98 written in
        // decimal. For example, output "k1" with nextInt returning 7 gives "k17", so key lengths
        // can differ by one or two characters.
        actionKey = ActionKeyGenerator.generate() + random.nextInt(99);
        String url = "http://api.sdk.example/index.php?r=user/gemkeys&action_key=" + actionKey;
        // Glide fetches the image for this key into imgCode and scales it with fitCenter; the key
        // is kept in actionKey for the submission.
        Glide.with(mActivity).load(url).fitCenter().into(imgCode);
    }

    //back from the customer service view
    private View.OnClickListener onServiceBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isBack) {
                register.setVisibility(View.VISIBLE);
                customerService.setVisibility(View.GONE);
                isBack=true;
            } else {
                login.setVisibility(View.VISIBLE);
                customerService.setVisibility(View.GONE);
                isBack=false;
            }

        }
    };

    /**
     * Fills the customer service view
     */
    private void serviceView() {
        // Both values are read from preferences on every visit; an empty value falls back to the
        // fixed text below.
        kf = PreferenceHelper.getInstance(mActivity).getString("kf");
        kf_phone = PreferenceHelper.getInstance(mActivity).getString("kf_phone");
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_service_back")).setOnClickListener(onServiceBack);
        tvServiceKF = (TextView) findViewById(ResourceUtils.getId(mActivity, "jd_tv_qq"));
        tvServiceTelPhone = (TextView) findViewById(ResourceUtils.getId(mActivity, "jd_tv_service_telphone"));
        tvVersionNumber = (TextView) findViewById(ResourceUtils.getId(mActivity, "jd_version_number"));
        if (TextUtils.isEmpty(kf)) {
            // Fallback text shown while no value is stored; the copy handler copies it like any
            // stored value.
            tvServiceKF.setText("100010001");
        } else {
            tvServiceKF.setText(kf);
        }
        if (TextUtils.isEmpty(kf_phone)) {
            tvServiceTelPhone.setText("000-00000000");
        } else {
            tvServiceTelPhone.setText(kf_phone);
        }
        tvServiceTelPhone.setOnClickListener(onCallPhone);
        tvServiceKF.setOnClickListener(onCopyQQ);
        // getVerName gives an empty string when package info cannot be read, so only the prefix is
        // shown.
        tvVersionNumber.setText("当前版本号：" + getVerName(mActivity));
    }

    /**
     * Copies whatever tvServiceKF currently shows, stored or fallback, into the clipboard under
     * the label "label".
     */
    private View.OnClickListener onCopyQQ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("label", tvServiceKF.getText()));
            ToastUtils.show(LoginDialog.this, "已复制到粘贴板。");
        }
    };

    private View.OnClickListener onCallPhone = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Placing the call goes through the permission check, because ACTION_CALL needs
            // CALL_PHONE.
            requestPermission();
        }
    };

    private void requestPermission() {
        // From API 23 CALL_PHONE must be granted at run time. Below that it is granted at install,
        // so the call is placed directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_CALL_PHONE, which places the call if granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_ASK_CALL_PHONE);
            } else {
                callPhone();
            }
        } else {
            callPhone();
        }
    }

    /**
     * Reads versionName from this app's own package info; it returns "" if the lookup throws
     * NameNotFoundException.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * ACTION_CALL starts the call without a dialer confirmation. The number is the text shown in
     * tvServiceTelPhone, for example "tel:" plus the stored phone or the fallback text.
     */
    private void callPhone() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + tvServiceTelPhone.getText().toString());
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_CALL_PHONE:
                // An empty grantResults array, as when the request is interrupted, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone();
                } else {
                    Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                // Any other request code is passed to super unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Takes result.access_token from a code-2 verification response and starts a token login with
     * it.
     */
    private void checkPhoneLogin(String result) {
        // Stays "" when the response has no such field, because the JSONException is only printed.
        String accessToken = "";

        try {
            accessToken = new JSONObject(result).getJSONObject("result")
                    .getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CoolProgressBarDialog progressDialog = CoolProgressBarDialog.createMsgProgressDialog(mActivity, "快速登录中，请稍后......"
                , 30 * 1000L, new CoolProgressBarDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(CoolProgressBarDialog dialog) {
                ToastUtils.show(mActivity, "连接超时,请检查下网络!");
            }
        });
        // The token login starts only with a non-empty token.
        if (!TextUtils.isEmpty(accessToken)) {
            AccountLogin.tokenLogin(mActivity, accessToken, mLoginListener, progressDialog);
        }
    }

    /**
     * Executed when click to show user List PopupWindows
     */
    final void showListPopupWindow() {
        // With no stored usernames the user gets a toast and no popup.
        if (listUsername.size() == 0) {
            ToastUtils.show(this, "暂时没有用户，请前往注册！");
            return;
        }
        // A new adapter and popup are built on every open, so the list reflects listUsername at
        // the moment of the tap.
        loginUserAdapter = new LoginUserAdapter(this, listUsername);
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setAdapter(loginUserAdapter);
        listPopupWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        Drawable drawable = getResources().getDrawable(ResourceUtils.getDrawableId(this, "jd_drop_down"));
        listPopupWindow.setBackgroundDrawable(drawable);
        listPopupWindow.setOnItemClickListener(onItemClickListener);
        // Anchored to the username field, sized to its content, and modal so it takes focus while
        // open.
        listPopupWindow.setAnchorView(etUsername);
        listPopupWindow.setModal(true);
        listPopupWindow.show();
    }

    private View.OnClickListener onGetCode = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // matchingGetCodeEt returns true for an empty or badly formatted recovery phone, after
            // showing a toast.
            if (matchingGetCodeEt()) {
                return;
            }
            final String phone = etFindpwdPhone.getText().toString();
            getCode(phone);
        }
    };

    /**
     * Checks the recovery phone and SMS code with msgActionKey, then returns to login on code 1 or
     * shows the server message otherwise.
     */
    private View.OnClickListener onFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (matchingGetCodeEt()) {
                return;
            }
            //执行修改密码流程
            final String phone = etFindpwdPhone.getText().toString();
            String msgCode = etFindpwdCode.getText().toString();
            // Only an empty code is rejected here; its length and content are left to the server.
            if (msgCode.equals("")) {
                ToastUtils.show(LoginDialog.this, "请输入验证码");
                return;
            }

            // The request carries the code, the msgActionKey stored by getCode or the image-code
            // check, the phone and both ids.
            String url = "https://api.sdk.example/index.php?r=user/checkphonekeyForget&code=" + msgCode + "&msg_action_key=" + msgActionKey
                    + "&phone=" + phone + "&package_id=" + package_id + "&game_id=" + game_id;
            // The dialog is created before the request is sent and dismissed in both result
            // branches below.
            final CoolProgressBarDialog progressDialog = CoolProgressBarDialog.createProgressDialog(LoginDialog.this, 30 * 1000L
                    , new CoolProgressBarDialog.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(CoolProgressBarDialog dialog) {
                            ToastUtils.show(LoginDialog.this, "连接超时,请检查下网络!");
                        }
                    });
            RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
                @Override
                public void onResult(String result) {
                    LogUtils.logInfo(LoginDialog.class, "result：" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        final String message = jsonObject.getString("message");
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // Code 1 shows a long toast, hides recovery and shows the
                                    // login panel. Nothing is stored locally.
                                    ToastUtils.showLong(LoginDialog.this, "账号及新密码已发送到手机，请确保手机畅通");
                                    login.setVisibility(View.VISIBLE);
                                    findPwd.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    ToastUtils.show(LoginDialog.this, message);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    /**
     * Same request and result handling as onGetMsgCode, but for the recovery panel: the countdown
     * runs on btFindpwdCode and the locked field is etFindpwdPhone.
     */
    final void getCode(String phone) {
        String url = "https://api.sdk.example/index.php?r=user/getphonekey&phone=" + phone;
        RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
            @Override
            public void onResult(String result) {
                LogUtils.logInfo(LoginDialog.class, "直接获取短信验证码：" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    final String message = jsonObject.getString("message");
                    if (code == 1) {
                        msgActionKey = jsonObject.getJSONObject("result").getInt("msg_action_key");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                CodeCountDownTimer downTimer = new CodeCountDownTimer
                                        (LoginDialog.this, btFindpwdCode, 60000, 1000);
                                downTimer.start();
                                // Locks the recovery phone field. Nothing in the shown handlers
                                // makes it focusable again, so the number stays fixed while this
                                // panel lives.
                                etFindpwdPhone.setFocusable(false);
                                etFindpwdPhone.setFocusableInTouchMode(false);
                            }
                        });
                    } else if (code == 11004) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Code 11004 leaves recovery for the shared image-code panel,
                                // wired for recovery by initFindPwdGetCodeView.
                                findPwd.setVisibility(View.GONE);
                                userRegister.setVisibility(View.VISIBLE);
                                initFindPwdGetCodeView();
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mActivity, message);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Recovery version of initGetCodeView on the same views. It reads the phone from
     * etFindpwdPhone, returns to the recovery panel, and runs the countdown on btFindpwdCode.
     */
    private void initFindPwdGetCodeView() {
        etImgCode = (EditText) findViewById(ResourceUtils.getId(mActivity, "et_img_code"));
        imgCode = (ImageView) findViewById(ResourceUtils.getId(mActivity, "img_code"));
        findViewById(ResourceUtils.getId(mActivity, "jd_tv_code_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPwd.setVisibility(View.VISIBLE);
                userRegister.setVisibility(View.GONE);
            }
        });
        findViewById(ResourceUtils.getId(mActivity, "layout_getCode")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImgCode();
            }
        });
        findViewById(ResourceUtils.getId(mActivity, "jd_bt_submission_code")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-validated because it reads the recovery phone field, not the registration
                // one.
                final String phone = etFindpwdPhone.getText().toString();
                String imgcode = etImgCode.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(mActivity, "请输入手机号！");
                    return;
                } else if (!Validator.isPhoneNumber(phone)) {
                    ToastUtils.show(mActivity, "手机格式有误！");
                    return;
                }
                if (TextUtils.isEmpty(imgcode)) {
                    ToastUtils.show(mActivity, "请输入验证码！");
                    return;
                }
                String url = "https://api.sdk.example/index.php?r=user/phonekey&phone=" + phone +
                        "&code=" + imgcode + "&action_key=" + actionKey;
                RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            final String message = jsonObject.getString("message");
                            if (code == 1) {
                                // The new key replaces msgActionKey, so the following onFind check
                                // sends it.
                                msgActionKey = jsonObject.getJSONObject("result").getInt("msg_action_key");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findPwd.setVisibility(View.VISIBLE);
                                        userRegister.setVisibility(View.GONE);
                                        CodeCountDownTimer downTimer = new CodeCountDownTimer
                                                (LoginDialog.this, btFindpwdCode, 60000, 1000);
                                        downTimer.start();
                                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As in registration, every non-1 code shows the same
                                        // fixed error toast instead of the server message.
                                        ToastUtils.show(mActivity, "验证码错误！");
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // Loads a fresh image and key as soon as the panel is wired.
        requestImgCode();
    }


    /**
     * Check login input
     */
    private void etCheck() {
        // Does nothing unless the login panel is visible, which is why callers show it before
        // loginView.
        if (login.getVisibility() == View.VISIBLE) {

            // Builds a watcher on btLogin over both login fields; its state callback is registered
            // through InputWatcher's static setter below, not on this builder.
            new InputWatcher.InputWatcherBuilder(btLogin)
                    .watch(etUsername, etPassword);
            InputWatcher.setStateListener(new ButtonStateListener() {
                @Override
                public void onStateChanged(boolean status) {
                    // True enables the button with the jd_bt_true background; false disables it
                    // and restores jd_bt_login.
                    if (status) {
                        btLogin.setEnabled(true);
                        btLogin.setBackgroundResource(ResourceUtils.getDrawableId(LoginDialog.this, "jd_bt_true"));
                    } else {
                        btLogin.setEnabled(false);
                        btLogin.setBackgroundResource(ResourceUtils.getDrawableId(LoginDialog.this, "jd_bt_login"));
                    }
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logInfo(LoginDialog.class, "onDestroy");
        // Clears Instance only if it still points at this Activity, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (Instance == this) {
            Instance = null;
        }
    }


    /**
     * Validates the username, password and resultPassword fields in a fixed order and shows a
     * toast for the first rule broken. Returns true when invalid: username 6 to 15 characters,
     * password 6 to 30, confirmation present and equal, password not equal to username, then both
     * Validator checks.
     */
    private boolean matchingEt() {
        boolean invalid = true;
        // Example: a username "abc12" has length 5, fails this chain at the 6-character minimum,
        // shows that toast and returns true.
        if (username.length() == 0) {
            ToastUtils.show(LoginDialog.this, "请输入账号！");
        } else if (username.length() < 6) {
            ToastUtils.show(LoginDialog.this, "账号不能小于6位！");
        } else if (username.length() > 15) {
            ToastUtils.show(LoginDialog.this, "账号不能大于15位！");
        } else if (password.length() == 0) {
            ToastUtils.show(LoginDialog.this, "请输入密码！");
        } else if (password.length() < 6) {
            ToastUtils.show(LoginDialog.this, "密码不能小于6位！");
        } else if (password.length() > 30) {
            ToastUtils.show(LoginDialog.this, "密码不能大于30位！");
        } else if (resultPassword.length() == 0) {
            ToastUtils.show(LoginDialog.this, "请输入确认密码！");
        } else if (!password.equals(resultPassword)) {
            ToastUtils.show(LoginDialog.this, "密码和确认密码不相同！");
        } else if (password.equals(username)) {
            ToastUtils.show(LoginDialog.this, "账号和密码不能相同！");
        } else if (!Validator.isValidUsername(username)) {
            ToastUtils.show(this, "账号只能输入字母和数字！");
        } else if (!Validator.isValidPassword(password)) {
            ToastUtils.show(this, "密码只能输入字母和数字！");
        } else {
            invalid = false;
        }
        return invalid;
    }

    /**
     * Returns true, after a toast, when the recovery phone is empty or fails
     * Validator.isPhoneNumber; returns false only for a well-formed number.
     */
    final boolean matchingGetCodeEt() {
        boolean invalid = true;
        String phone = etFindpwdPhone.getText().toString();
        if (phone.length() == 0) {
            ToastUtils.show(LoginDialog.this, "请输入手机号！");
        } else if (!Validator.isPhoneNumber(phone)) {
            ToastUtils.show(LoginDialog.this, "手机格式有误！");
        } else {
            invalid = false;
        }
        return invalid;
    }

    /**
     * Same rule chain as matchingEt, minus the confirmation checks, applied to the values passed
     * in. Returns true when input is invalid.
     */
    private boolean matchingLoginEt(String username, String password) {
        boolean invalid = true;
        if (username.length() == 0) {
            ToastUtils.show(LoginDialog.this, "请输入账号！");
        } else if (username.length() < 6) {
            ToastUtils.show(LoginDialog.this, "账号不能小于6位！");
        } else if (username.length() > 15) {
            ToastUtils.show(LoginDialog.this, "账号不能大于15位！");
        } else if (password.length() == 0) {
            ToastUtils.show(LoginDialog.this, "请输入密码！");
        } else if (password.length() < 6) {
            ToastUtils.show(LoginDialog.this, "密码不能小于6位！");
        } else if (password.length() > 30) {
            ToastUtils.show(LoginDialog.this, "密码不能大于30位！");
        } else if (password.equals(username)) {
            ToastUtils.show(LoginDialog.this, "账号和密码不能相同！");
        } else if (!Validator.isValidUsername(username)) {
            ToastUtils.show(this, "账号只能输入字母和数字！");
        } else if (!Validator.isValidPassword(password)) {
            ToastUtils.show(this, "密码只能输入字母和数字！");
        } else {
            invalid = false;
        }
        return invalid;
    }

    /**
     * The lifecycle overrides from here to the end only log and defer to super; they keep no
     * state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logInfo(LoginDialog.class, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logInfo(LoginDialog.class, "onPause");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored with setIntent, so getIntent() keeps returning the
        // launching intent; the isLogin extra is read only in onCreate.
        super.onNewIntent(intent);
        LogUtils.logInfo(LoginDialog.class, "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo(LoginDialog.class, "onResume");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.logInfo(LoginDialog.class, "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.logInfo(LoginDialog.class, "onStart");

    }


}
