/*
 * Login screen that gathers an identifier and, when the SessionManager singleton requires one, a
 * PIN. The identifier is a typed or scanned code or, in SSO mode, a user obtained through
 * SSOActivity. SessionManager holds the login mode and saved values: updateInputMode and
 * applyLabels reshape the fields for the mode, fillSavedValues copies stored values back, and a
 * shared TextWatcher keeps Start in step with the text. Start stores trimmed entries and calls
 * login, whose callback opens OperationSelectActivity or MainActivity, or shows the error and a
 * lockout dialog. Touches on fields and background decide which field holds the cursor and
 * keyboard.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity
        implements TextView.OnEditorActionListener, View.OnTouchListener {

    /**
     * Held so the login callback, where this is the callback object, can start activities and show
     * the lockout dialog.
     */
    private final Context activityContext = this;
    private RadioGroup loginMethodGroup;
    private RadioButton netIdRadio;
    private RadioButton barcodeRadio;
    private EditText pinInput;
    private EditText codeInput;
    private ImageButton scanButton;
    private Button startButton;
    private View contentView;
    private ProgressBar progressBar;
    private TextView errorView;
    /**
     * The field that currently shows a cursor and asked for the keyboard, or null when none does;
     * focusField sets it and hideKeyboard clears it.
     */
    private EditText focusedField = null;
    /**
     * The code field's own key listener, taken in onCreate before updateInputMode can null it and
     * put back whenever typing is allowed; without it a field locked once could never take keys
     * again.
     */
    private KeyListener codeKeyListener;
    /**
     * Shared by the code and PIN fields, so a change to either re-evaluates the Start button.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            updateStartEnabled();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    /**
     * Set in onDestroy so a login result that arrives after the screen is gone touches no views.
     */
    private boolean destroyed = false;

    /**
     * Does nothing when no field is focused; otherwise hides the cursor and keyboard through the
     * field's window token, then drops focus and the reference.
     */
    private void hideKeyboard() {
        if (focusedField != null) {
            focusedField.setCursorVisible(false);
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
            focusedField.clearFocus();
            focusedField = null;
        }
    }

    private void startSso() {
        Intent intent = new Intent(this, SSOActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pop_up, R.anim.stay);
    }

    /**
     * Stops the field from taking focus by touch or keys. It still receives touch events, which
     * onTouch uses in SSO mode.
     */
    private void setFieldEnabled(EditText field, boolean enabled) {
        field.setClickable(enabled);
        field.setFocusableInTouchMode(enabled);
        field.setFocusable(enabled);
    }

    /**
     * Moves the visible cursor from the previous field to this one and asks for the soft keyboard;
     * focus itself comes from the normal touch handling, since onTouch returns false.
     */
    private void focusField(EditText field) {
        if (focusedField != null) {
            focusedField.setCursorVisible(false);
        }
        focusedField = field;
        focusedField.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusedField, 0);
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    /**
     * Each setText fires the text watcher, so Start is re-evaluated after filling. In SSO mode a
     * non-empty saved SSO user replaces the code shown in the code field.
     */
    private void fillSavedValues() {
        pinInput.setText(SessionManager.getInstance().getPin());
        codeInput.setText(SessionManager.getInstance().getCode());
        if (SessionManager.getInstance().isSsoLogin()) {
            String savedCode = SessionManager.getInstance().getSsoUser();
            if (!TextUtils.isEmpty(savedCode)) codeInput.setText(savedCode);
        }
    }

    /**
     * Picks one layout for the code field. SSO mode makes a tap open SSO. Otherwise the choice
     * depends on whether the scanner config allows scanning and whether scan-only is off: scan and
     * type, scan only, type only, or neither. For example, no usable scanner with scan-only off
     * gives the type-only branch, with the scan button gone. The PIN block shows only when a PIN
     * is required outside SSO, and labels are refreshed last.
     */
    private void updateInputMode() {
        if (SessionManager.getInstance().isSsoLogin()) {
            // SSO: the field is not editable; tapping it opens the SSO login
            codeInput.setKeyListener(null);
            setFieldEnabled(codeInput, false);
            codeInput.setHint(R.string.opening_edit_hint_login);
            // In SSO mode the scan button shows a login icon, and onScanButton starts SSO instead
            // of the scanner.
            scanButton.setImageResource(R.drawable.login);
            codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            scanButton.setImageResource(R.drawable.camera);
            boolean canScan = ScannerActivity.isScanAvailable(SessionManager.getInstance().getScannerConfig());
            boolean canType = !SessionManager.getInstance().isScanOnly();

            if (canScan && canType) {
                // Both scanning and typing allowed
                setFieldEnabled(codeInput, true);
                codeInput.setKeyListener(codeKeyListener);
                codeInput.setHint(R.string.opening_edit_hint);
                scanButton.setVisibility(View.VISIBLE);
            } else if (canScan) {
                // Scan only: field locked, hint directs user to scanner
                codeInput.setKeyListener(null);
                setFieldEnabled(codeInput, false);
                codeInput.setHint(R.string.opening_edit_hint_scan_only);
                scanButton.setVisibility(View.VISIBLE);
            } else if (canType) {
                // Type only: scanning not available, hide the scan button
                setFieldEnabled(codeInput, true);
                codeInput.setKeyListener(codeKeyListener);
                codeInput.setHint(R.string.opening_edit_hint_type_only);
                scanButton.setVisibility(View.GONE);
            } else {
                // Neither scan nor type allowed
                codeInput.setKeyListener(null);
                setFieldEnabled(codeInput, false);
                codeInput.setHint("");
                scanButton.setVisibility(View.GONE);
            }
            // Set after the key listener, which replaces the input type with its own
            if (canType) {
                codeInput.setInputType(SessionManager.getInstance().codeAlphanumeric
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        : InputType.TYPE_CLASS_NUMBER);
            }
        }

        if (SessionManager.getInstance().isPinRequired() && !SessionManager.getInstance().isSsoLogin()) {
            findViewById(R.id.pin_content).setVisibility(View.VISIBLE);
            pinInput.setInputType(SessionManager.getInstance().pinAlphanumeric
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Password input types switch the field to a monospace typeface, so the default one is
            // restored after setting the type.
            pinInput.setTypeface(Typeface.DEFAULT);
        } else {
            findViewById(R.id.pin_content).setVisibility(View.GONE);
        }
        applyLabels();
    }

    private void updateStartEnabled() {
        // Whitespace-only entries count as empty. For example, "  " in the code field keeps Start
        // disabled. The PIN is not asked for in SSO mode, so it cannot hold Start back there.
        boolean hasCode = !codeInput.getText().toString().trim().isEmpty();
        boolean pinFilled = !SessionManager.getInstance().isPinRequired()
                || SessionManager.getInstance().isSsoLogin()
                || !pinInput.getText().toString().trim().isEmpty();
        startButton.setEnabled(hasCode && pinFilled);
    }

    /**
     * Each text comes from SessionManager's custom texts when present, otherwise from the app's
     * own string. The code heading tries the SSO title first in SSO mode, then the code title,
     * then the built-in string. The method radio labels are only replaced in SSO mode and
     * otherwise keep their layout text.
     */
    private void applyLabels() {
        TextView codeTitle = findViewById(R.id.code_title);
        String codeHeading = SessionManager.getInstance().isSsoLogin()
                ? SessionManager.getInstance().getCustomText("login_sso_title") : null;
        if (codeHeading == null) codeHeading = SessionManager.getInstance().getCustomText("login_code_title");
        if (codeHeading != null) {
            codeTitle.setText(codeHeading);
        } else {
            codeTitle.setText(R.string.login_code_title);
        }

        TextView pinTitle = findViewById(R.id.pin_title);
        String pinHeading = SessionManager.getInstance().getCustomText("login_pin_title");
        if (pinHeading != null) {
            pinTitle.setText(pinHeading);
        } else {
            pinTitle.setText(R.string.login_pin_title);
        }

        EditText pinHint = findViewById(R.id.box_pin);
        String pinHintText = SessionManager.getInstance().getCustomText("login_pin_hint");
        if (pinHintText != null) {
            pinHint.setHint(pinHintText);
        } else {
            pinHint.setHint(R.string.login_pin_hint);
        }

        if (SessionManager.getInstance().isSsoLogin()) {
            String netIdLabel = SessionManager.getInstance().getCustomText("login_selector_netid");
            String barcodeLabel = SessionManager.getInstance().getCustomText("login_selector_barcode");
            if (netIdLabel != null) netIdRadio.setText(netIdLabel);
            if (barcodeLabel != null) barcodeRadio.setText(barcodeLabel);
        }
    }

    /**
     * Handles the scanner's reply from onScanButton; any request code with RESULT_OK is read as a
     * barcode. The raw text goes into the field, firing the watcher, while SessionManager stores
     * it trimmed. For example " 123 " shows as is but is saved as "123".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            String text = data.getStringExtra("ca.caltedor.meescan.barcode");
            hideKeyboard();
            codeInput.setText(text);
            SessionManager.getInstance().setCode(text.trim());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Touches on the background containers reach onTouch, which hides the keyboard because
        // they are not EditTexts.
        findViewById(R.id.parent).setOnTouchListener(this);
        findViewById(R.id.content).setOnTouchListener(this);
        findViewById(R.id.wrapper).setOnTouchListener(this);

        startButton = findViewById(R.id.start);
        contentView = findViewById(R.id.content);
        progressBar = findViewById(R.id.spinner);
        errorView = findViewById(R.id.error);
        codeInput = findViewById(R.id.box_code);
        pinInput = findViewById(R.id.box_pin);
        scanButton = findViewById(R.id.scan);

        codeInput.setOnTouchListener(this);
        codeInput.setOnEditorActionListener(this);
        codeInput.addTextChangedListener(textWatcher);
        // Must be read here, before updateInputMode below may set the listener to null.
        codeKeyListener = codeInput.getKeyListener();

        pinInput.setOnTouchListener(this);
        pinInput.setOnEditorActionListener(this);
        pinInput.addTextChangedListener(textWatcher);

        loginMethodGroup = findViewById(R.id.login_method_selector);
        netIdRadio = findViewById(R.id.btn_method_netid);
        barcodeRadio = findViewById(R.id.btn_method_barcode);
        // The method selector shows only when SessionManager allows a choice.
        if (SessionManager.getInstance().isLoginMethodSelectable()) {
            loginMethodGroup.setVisibility(View.VISIBLE);

            // No saved code and no saved choice yet: default to NetID login
            if (SessionManager.getInstance().getCode().isEmpty()
                    && !SessionManager.getInstance().isLoginMethodSaved()) {
                SessionManager.getInstance().setNetIdLogin(true);
            }
            loginMethodGroup.check(SessionManager.getInstance().isNetIdLogin()
                    ? R.id.btn_method_netid : R.id.btn_method_barcode);
        } else {
            loginMethodGroup.setVisibility(View.GONE);
        }

        // Shapes the fields for the current mode before the first Start check; saved values are
        // filled later, in onResume.
        updateInputMode();
        updateStartEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Enter or Done hides the keyboard. Returning false leaves the editor's default action
     * handling in place.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }

        return false;
    }

    /**
     * Switching method clears every stored code, PIN, session and SSO credential before recording
     * the new choice, so nothing from the other method carries over. The screen is then rebuilt
     * for the new mode and refilled from what SessionManager still holds.
     */
    public void onLoginMethodChanged(View view) {
        hideKeyboard();
        SessionManager.getInstance().setCode(null);
        SessionManager.getInstance().setSessionToken(null);
        SessionManager.getInstance().setPin(null);
        SessionManager.getInstance().setSsoUser(null);
        SessionManager.getInstance().setSsoToken(null);
        SessionManager.getInstance().setNetIdLogin(loginMethodGroup.getCheckedRadioButtonId() == R.id.btn_method_netid);
        updateInputMode();
        updateStartEnabled();
        applyLabels();
        fillSavedValues();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and each time the screen returns, such as from SSOActivity or the
        // scanner, so the fields show what SessionManager holds at that point.
        fillSavedValues();
    }

    /**
     * In SSO mode the same button starts SSO. Otherwise the scanner gets the pattern, template,
     * config and scan-only flag, and its result comes back to onActivityResult.
     */
    public void onScanButton(View view) {
        if (SessionManager.getInstance().isSsoLogin()) {
            startSso();
            return;
        }
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("ca.caltedor.meescan.scanner.pattern", SessionManager.getInstance().getScanPattern());
        intent.putExtra("ca.caltedor.meescan.scanner.template", SessionManager.getInstance().getScanTemplate());
        intent.putExtra("ca.caltedor.meescan.scanner.config", SessionManager.getInstance().getScannerConfig());
        intent.putExtra("ca.caltedor.meescan.scanner.scan_only", SessionManager.getInstance().isScanOnly());
        startActivityForResult(intent, 0);
    }

    /**
     * Dims the form, shows the spinner and disables Start while the request runs; the callback
     * undoes all three. Outside SSO mode the trimmed code, and the PIN when required, are stored
     * first. In SSO mode login uses what SessionManager already holds.
     */
    public void onStartButton(View view) {
        contentView.setAlpha(0.2f);
        progressBar.setVisibility(View.VISIBLE);
        startButton.setEnabled(false);

        if (!SessionManager.getInstance().isSsoLogin()) {
            SessionManager.getInstance().setCode(codeInput.getText().toString().trim());
            if (SessionManager.getInstance().isPinRequired()) {
                SessionManager.getInstance().setPin(pinInput.getText().toString().trim());
            }
        }

        SessionManager.getInstance().login(activityContext, new LoginCallback() {
            @Override
            public void onResult(boolean success, String errorMessage, double lockDuration) {
                if (destroyed) return;

                progressBar.setVisibility(View.INVISIBLE);
                contentView.setAlpha(1.0f);
                startButton.setEnabled(true);
                if (success) {
                    errorView.setVisibility(View.GONE);
                    // A successful login goes to operation selection when SessionManager asks for
                    // it, otherwise straight to the main screen with a flip animation.
                    if (SessionManager.getInstance().needsOperationSelect()) {
                        Intent intent = new Intent(activityContext, OperationSelectActivity.class);
                        startActivity(intent);
                    } else {
                        openMain();
                    }
                } else {
                    errorView.setText(getString(R.string.login_error, errorMessage));
                    errorView.setVisibility(View.VISIBLE);

                    // A positive lock duration also opens the lockout dialog, which receives the
                    // duration as given.
                    if (lockDuration > 0) {
                        new LockoutDialog().show(activityContext, lockDuration);
                    }
                }
            }
        });
    }

    /**
     * In SSO mode the code field opens SSO when the finger lifts and consumes that event; its
     * other events pass through. Any other EditText becomes the focused field, and any other view
     * hides the keyboard. Returning false lets the views handle the touch normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (v == codeInput && SessionManager.getInstance().isSsoLogin()) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                startSso();
                return true;
            }
            return false;
        }
        if (v instanceof EditText) {
            focusField((EditText) v);
        } else {
            hideKeyboard();
        }

        return false;
    }
}
