/*
 * Runs sign-in, registration and password reset on one screen by showing one of three form
 * containers at a time. Each form's submit validates its fields locally, then starts a
 * RemoteGetTask subclass that sends a GET request and reports back through onPostExecute or
 * onCancelled, which clear the task field and restore the form. A successful login stores the
 * returned user JSON and the encoded credentials in AppPreferences and starts SyncService. The
 * StatusReceiver registered in onCreate then relays sync status to onSyncStarted, onProgress and
 * onComplete, and the last of these returns RESULT_OK and closes the screen.
 */
package net.mitazo.butterflies.india;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.URLEncoder;

import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.AuthApi;
import net.mitazo.butterflies.india.model.UserProfile;
import net.mitazo.butterflies.india.service.StatusReceiver;
import net.mitazo.butterflies.india.service.SyncService;
import app.remote.RemoteGetTask;
import app.remote.RemoteResult;
import app.util.ConnectivityUtil;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements StatusReceiver.StatusListener {

    /**
     * Keeps track of the running tasks so that only one of each runs at a time.
     */
    private LoginTask loginTask = null;
    /**
     * Like loginTask, each of these is non-null only while its request is in flight. The matching
     * attempt method returns early while it is set, and both onPostExecute and onCancelled reset
     * it to null.
     */
    private RegisterTask registerTask = null;
    private ResetTask resetTask = null;


    /**
     * Registered in onCreate with this activity as its listener, and unregistered and nulled in
     * onDestroy.
     */
    private StatusReceiver syncReceiver;

    // UI references.
    private View loginContainer;
    private MaterialEditText loginEmail;
    private MaterialEditText loginPassword;
    /**
     * Shows "Signing in..." during the request and is then reused by the sync callbacks for
     * progress and success text.
     */
    private TextView loginProgressText;
    private View loginForm;
    private View loginProgressView;

    private View registerContainer;
    private MaterialEditText registerUsername;
    private MaterialEditText registerEmail;
    private MaterialEditText registerPassword;
    private MaterialEditText registerConfirmPassword;
    private TextView registerProgressText;
    private View registerForm;
    private View registerProgressView;

    private View resetContainer;
    private MaterialEditText resetEmail;
    private TextView resetProgressText;
    private View resetProgressView;
    private View resetForm;


    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Runs before the busy check, so the keyboard is hidden even when a login is already
        // running.
        hideKeyboard();

        // Stops a second request when Done and the button both fire, or when the user taps
        // repeatedly.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        loginEmail.setError(null);
        loginPassword.setError(null);

        // Store values at the time of the login attempt.
        String email = loginEmail.getText().toString();
        String password = loginPassword.getText().toString();

        // cancel records whether any check failed. focusView is overwritten by each failing check,
        // so the field checked last wins: if both password and email fail, email gets focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            loginPassword.setError(getString(R.string.error_invalid_password));
            focusView = loginPassword;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            loginEmail.setError(getString(R.string.error_field_required));
            focusView = loginEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            loginEmail.setError(getString(R.string.error_invalid_email));
            focusView = loginEmail;
            cancel = true;
        }

        if (cancel) {
            // focusView is never null here, because every branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        } else {
            // The field is assigned before the request starts, so the guard above already blocks
            // repeat taps during startLogin.
            loginTask = new LoginTask(this, email, password);
            loginTask.startLogin();
        }
    }


    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private void attemptRegister() {

        hideKeyboard();

        // Prevents a second registration request while one is pending.
        if (registerTask != null) {
            return;
        }

        // Reset errors.
        registerUsername.setError(null);
        registerEmail.setError(null);
        registerPassword.setError(null);
        registerConfirmPassword.setError(null);

        // Store values at the time of the register attempt.
        String username = registerUsername.getText().toString();
        String email = registerEmail.getText().toString();
        String password = registerPassword.getText().toString();
        String confirmPassword = registerConfirmPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a username.
        if (TextUtils.isEmpty(username)) {
            registerUsername.setError(getString(R.string.error_field_required));
            focusView = registerUsername;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            registerEmail.setError(getString(R.string.error_field_required));
            focusView = registerEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            registerEmail.setError(getString(R.string.error_invalid_email));
            focusView = registerEmail;
            cancel = true;
        }

        // Check for a valid password and its confirmation.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            registerPassword.setError(getString(R.string.error_invalid_password));
            focusView = registerPassword;
            cancel = true;
        }
        // Checked last, so a mismatched or empty confirmation takes focus over every earlier
        // error. It reuses the invalid-password message.
        if (TextUtils.isEmpty(confirmPassword) || !password.equals(confirmPassword)) {
            registerConfirmPassword.setError(getString(R.string.error_invalid_password));
            focusView = registerConfirmPassword;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Set before the request starts so the guard above blocks duplicate registrations.
            registerTask = new RegisterTask(this, username, email, password);
            registerTask.startRegister();
        }
    }


    /**
     * Attempts to request a password reset for the email in the reset form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual reset attempt is made.
     */
    private void attemptReset() {

        hideKeyboard();

        // Prevents a second reset request while one is pending.
        if (resetTask != null) {
            return;
        }

        // Reset errors.
        resetEmail.setError(null);

        // Store values at the time of the reset attempt.
        String email = resetEmail.getText().toString();


        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            resetEmail.setError(getString(R.string.error_field_required));
            focusView = resetEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            resetEmail.setError(getString(R.string.error_invalid_email));
            focusView = resetEmail;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Set before the request so further taps return early until onPostExecute or
            // onCancelled clears it.
            resetTask = new ResetTask(this, email);
            resetTask.startReset();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when an input method is active and focus is on a text
        // field; otherwise it does nothing.
        if (inputManager.isActive()) {
            View view = this.getCurrentFocus();
            if (view != null && view instanceof EditText) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private boolean isEmailValid(String email) {
        // The only rule is that the text contains '@' somewhere, so "a@" passes and "abc" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Requires at least 5 characters; the login, register and reset rules all share this one
        // test.
        return password.length() > 4;
    }

    private void initLoginViews() {
        // Set up the login form.
        loginEmail = (MaterialEditText) findViewById(R.id.login_email);

        loginPassword = (MaterialEditText) findViewById(R.id.login_password);
        // The keyboard's Done action on the password field submits the login exactly as the button
        // does. Other actions are left to default handling.
        loginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        TextView loginButton = (TextView) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Switches the visible container to registration; the form is cleared there.
        TextView signupLink = (TextView) findViewById(R.id.login_link_signup);
        signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterForm();
            }
        });

        TextView forgotLink = (TextView) findViewById(R.id.login_link_forgot);
        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetForm();
            }
        });

        // These three views are what showProgress swaps between while a login runs.
        loginProgressText = (TextView) findViewById(R.id.login_progress);
        loginForm = findViewById(R.id.login_form);
        loginProgressView = findViewById(R.id.login_progress_view);
    }

    private void initRegisterViews() {
        // Set up the register form.
        registerUsername = (MaterialEditText) findViewById(R.id.register_username);

        registerEmail = (MaterialEditText) findViewById(R.id.register_email);
        registerPassword = (MaterialEditText) findViewById(R.id.register_password);

        registerConfirmPassword = (MaterialEditText) findViewById(R.id.register_confirmPassword);
        // Done on the last field of the register form submits it.
        registerConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        TextView registerButton = (TextView) findViewById(R.id.register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        TextView loginButton = (TextView) findViewById(R.id.register_link_signin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginForm();
            }
        });

        TextView forgotLink = (TextView) findViewById(R.id.register_link_forgot);
        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetForm();
            }
        });


        // Register views used by showProgress during registration.
        registerProgressText = (TextView) findViewById(R.id.register_progress);
        registerForm = findViewById(R.id.register_form);
        registerProgressView = findViewById(R.id.register_progress_view);
    }

    private void initResetViews() {
        // Set up the reset form.
        resetEmail = (MaterialEditText) findViewById(R.id.reset_email);
        // Done on the only field of the reset form submits it.
        resetEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptReset();
                    return true;
                }
                return false;
            }
        });

        TextView resetButton = (TextView) findViewById(R.id.reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptReset();
            }
        });

        TextView loginButton = (TextView) findViewById(R.id.reset_link_signin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginForm();
            }
        });

        // Reset views used by showProgress during a reset request.
        resetProgressText = (TextView) findViewById(R.id.reset_progress);
        resetForm = findViewById(R.id.reset_form);
        resetProgressView = findViewById(R.id.reset_progress_view);
    }


    /**
     * Makes the login container the only visible one and empties its fields and errors. It also
     * runs after a successful register or reset, so the user returns to a blank login form.
     */
    private void showLoginForm() {
        loginContainer.setVisibility(View.VISIBLE);
        resetContainer.setVisibility(View.GONE);
        registerContainer.setVisibility(View.GONE);

        loginEmail.setError(null);
        loginPassword.setError(null);

        loginEmail.setText("");
        loginPassword.setText("");
    }

    /**
     * Shows or hides the progress UI in place of the given form.
     */
    private void showProgress(final boolean show, final View formView, final View progressView) {
        // The duration comes from the platform's short animation time, so the fade follows system
        // settings.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set both now and when the fade ends, so the view ends in the right state
        // even after an earlier, opposite animation. INVISIBLE rather than GONE keeps the form's
        // layout space, so the progress view takes its place without the layout jumping.
        formView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // Fades the progress view in the opposite direction to the form: it appears when show is
        // true and disappears when it is false.
        progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Makes registration the only visible container and clears all four fields and their errors.
     */
    private void showRegisterForm() {
        registerContainer.setVisibility(View.VISIBLE);
        resetContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.GONE);

        registerUsername.setError(null);
        registerEmail.setError(null);
        registerPassword.setError(null);
        registerConfirmPassword.setError(null);

        registerUsername.setText("");
        registerEmail.setText("");
        registerPassword.setText("");
        registerConfirmPassword.setText("");
    }

    /**
     * Makes reset the only visible container and clears the email field and its error.
     */
    private void showResetForm() {
        resetContainer.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);
        registerContainer.setVisibility(View.GONE);

        resetEmail.setError(null);
        resetEmail.setText("");
    }


    /**
     * Called once SyncService has started after a successful login. The login progress view is
     * still showing, and only its text changes.
     */
    @Override
    public void onSyncStarted() {
        loginProgressText.setText(R.string.label_sign_in_success);
    }

    @Override
    public void onComplete(AuthApi.SyncResult result, String message) {
        showProgress(false, loginForm, loginProgressView);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onProgress(String message) {
        // Replaces the progress text with each message the sync service broadcasts.
        loginProgressText.setText(message);
    }

    /**
     * Represents an asynchronous task used to request a password reset
     * for the user.
     */
    public class ResetTask extends RemoteGetTask<String> {
        /**
         * The address whose reset is requested; it is URL-encoded into the query string.
         */
        private final String email;

        ResetTask(Context context, String email) {
            super(context);
            this.email = email;
        }

        /**
         * Shows progress before the request starts; execute then runs the GET request and
         * onPostExecute handles the result.
         */
        public void startReset() {
            resetProgressText.setText("Resetting password...");
            showProgress(true, resetForm, resetProgressView);
            execute(String.format("http://%s/synch.svc/User/Reset/?email=%s", "www.sync-server.example", ConnectivityUtil.urlEncode(email)));
        }

        /**
         * String.valueOf turns null data into the text "null" instead of throwing.
         */
        protected String toMessage(Object data) {
            return String.valueOf(data);
        }


        @Override
        protected void onPostExecute(final RemoteResult result) {
            // Cleared first, so the form accepts a new attempt whatever the outcome.
            resetTask = null;
            final String message = toMessage(result.getData());

            showProgress(false, resetForm, resetProgressView);

            if (result.isSuccess()) {
                // The toast is posted through runOnUiThread. The switch back to the login form
                // follows at once, so the email field is cleared.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
                showLoginForm();
            } else {

                // A server message is shown on the email field. When that message is empty, a
                // fixed unreachable text is shown instead.
                resetEmail.setError(TextUtils.isEmpty(result.getMessage()) ? "Server unreachable!" : result.getMessage());
                resetEmail.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation frees the slot and restores the form without any message.
            resetTask = null;
            showProgress(false, resetForm, resetProgressView);
        }
    }

    /**
     * Represents an asynchronous task used to register the user.
     */
    public class RegisterTask extends RemoteGetTask<String> {
        private final String username;
        private final String email;
        private final String password;


        /**
         * Holds the encoded form of username, email and password. It is assigned in startRegister
         * and not read again after that.
         */
        private String encodedData = "";

        RegisterTask(Context context, String username, String email, String password) {
            super(context);
            this.username = username;
            this.email = email;
            this.password = password;
        }

        public void startRegister() {
            registerProgressText.setText("Registering...");
            showProgress(true, registerForm, registerProgressView);

            String queryString = "";
            try {
                String data = String.format("%s|%s|%s", username, email, password);
                encodedData = ConnectivityUtil.encode(data);
                // Removes line breaks from the encoded text so it stays on one line inside the
                // query parameter.
                encodedData = encodedData.replace("\n", "");
                queryString = URLEncoder.encode(encodedData, "UTF-8");
            } catch (Exception ignored) {
            }

            execute(String.format("http://%s/synch.svc/User/Register/?code=%s", "www.sync-server.example", queryString));
        }

        protected String toMessage(Object data) {
            return String.valueOf(data);
        }

        @Override
        protected void onPostExecute(final RemoteResult result) {
            registerTask = null;
            final String message = toMessage(result.getData());

            showProgress(false, registerForm, registerProgressView);

            // On success the server's data is shown as a toast and the login form replaces
            // registration.
            if (result.isSuccess()) {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                showLoginForm();
            } else {
                // Errors are shown on the email field, with the same fallback text when the server
                // gave no message.
                registerEmail.setError(TextUtils.isEmpty(result.getMessage()) ? "Server unreachable!" : result.getMessage());
                registerEmail.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation frees the slot and restores the register form.
            registerTask = null;
            showProgress(false, registerForm, registerProgressView);
        }
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends RemoteGetTask<UserProfile> {

        private final String email;
        private final String password;

        /**
         * Set in startLogin and kept on the task; on success it is saved as the user token.
         */
        private String encodedCredentials = "";

        LoginTask(Context context, String email, String password) {
            super(context);
            this.email = email;
            this.password = password;
        }

        /**
         * Encodes "email|password" with ConnectivityUtil.encode and strips line breaks. Unlike
         * registration, it makes the result URL-safe with ConnectivityUtil.toUrlSafe rather than
         * URLEncoder.
         */
        public void startLogin() {
            loginProgressText.setText("Signing in...");
            showProgress(true, loginForm, loginProgressView);

            String urlSafeCredentials = "";
            try {
                String data = String.format("%s|%s", email, password);
                this.encodedCredentials = ConnectivityUtil.encode(data);
                this.encodedCredentials = this.encodedCredentials.replace("\n", "");
                urlSafeCredentials = ConnectivityUtil.toUrlSafe(this.encodedCredentials);
            } catch (Exception ignored) {
            }

            execute(String.format("http://%s/synch.svc/User/Login/?code=%s", "www.sync-server.example", urlSafeCredentials));
        }


        @Override
        protected void onPostExecute(final RemoteResult result) {
            // Cleared before the result is handled, so a failed login can be retried at once.
            loginTask = null;

            // The progress view is not hidden on success. It stays up until the sync broadcasts
            // reach onComplete, which closes the screen.
            if (result.isSuccess()) {
                // init runs before getInstance, so the preferences are ready even if this process
                // has not set them up yet.
                AppPreferences.init(LoginActivity.this);
                AppPreferences.getInstance().setUserJson(result.getData().toString());
                // The stored token is the encoded credentials, not the URL-safe form that was
                // sent.
                AppPreferences.getInstance().setUserToken(this.encodedCredentials);
                // Only users that AppPreferences reports as admin are subscribed to the two
                // messaging topics.
                if (AppPreferences.getInstance().isAdminUser()) {
                    FirebaseMessaging.getInstance().subscribeToTopic("testing");
                    FirebaseMessaging.getInstance().subscribeToTopic("butterfly_facts");
                }
                // Starting SyncService is what leads to the broadcasts handled by onSyncStarted,
                // onProgress and onComplete.
                Intent intent = new Intent(LoginActivity.this, SyncService.class);
                startService(intent);
            } else {
                // On failure the form comes back, and the error is shown on the password field. A
                // generic incorrect-password text is used when the server sends no message.
                showProgress(false, loginForm, loginProgressView);
                String message = result.getMessage();
                if (TextUtils.isEmpty(message)) {
                    loginPassword.setError(getString(R.string.error_incorrect_password));
                } else {
                    loginPassword.setError(message);
                }
                loginPassword.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation frees the slot and restores the login form.
            loginTask = null;
            showProgress(false, loginForm, loginProgressView);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Only intents with this action and the default category reach the receiver. Because it is
        // registered through LocalBroadcastManager, only broadcasts sent through that manager in
        // this process are delivered.
        IntentFilter statusIntentFilter = new IntentFilter("com.tordanor.BROADCAST");
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        syncReceiver = new StatusReceiver();
        syncReceiver.setListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, statusIntentFilter);

        // The containers are looked up before the init methods run, because their click handlers
        // call the show methods that toggle these containers.
        loginContainer = findViewById(R.id.login_container);
        registerContainer = findViewById(R.id.register_container);
        resetContainer = findViewById(R.id.reset_container);
        initLoginViews();
        initRegisterViews();
        initResetViews();
    }

    @Override
    public void onDestroy() {
        // The null check and reset keep the receiver from being unregistered twice.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
        super.onDestroy();
    }
}
