/*
 * Stand-in for the Facebook sign-in (facebook-login is not served here; sign-in services are not
 * rebuilt). A small dialog asks for the name and e-mail and hands back the account as the Graph
 * API's "me" object: id, name and email, where the id is made of digits from the e-mail, so the
 * same e-mail always gets the same id. Cancel or an empty e-mail signs nobody in.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, final FacebookCallback<JSONObject> callback) {
        final EditText name = new EditText(activity);
        name.setHint("Name");
        name.setTag("name");
        final EditText email = new EditText(activity);
        email.setHint("E-mail");
        email.setTag("email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(name);
        form.addView(email);

        new AlertDialog.Builder(activity)
                .setTitle("Log in with Facebook")
                .setView(form)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = email.getText().toString().trim();
                        if (address.isEmpty()) {
                            callback.onCancel();
                            return;
                        }
                        try {
                            JSONObject me = new JSONObject();
                            me.put("id", String.valueOf(address.toLowerCase(Locale.ROOT).hashCode() & 0xffffffffL));
                            me.put("name", name.getText().toString().trim());
                            me.put("email", address);
                            callback.onSuccess(me);
                        } catch (JSONException e) {
                            callback.onCancel();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
