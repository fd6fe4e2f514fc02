/*
 * Shows the login screen with a notice dialog, then stores the entered account and hashed password
 * and restarts the app's launch activity. The dialog's negative button ends the whole process, and
 * its positive button only dismisses it. Both login buttons share onClickLogIn, and only the
 * button_Login path saves the account through NCKUAccount.SaveAccount.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class loginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("重要通知");
        ad.setMessage("本程式在學校106/8/18選課系統改版時被封鎖，甚至可以說是被針對。\n" +
                "使用前請務必理解學校對本程式的立場是反對的。\n" +
                "程式的穩定性受到影響，如果當機請強制關閉程式。");
        ad.setPositiveButton("繼續使用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        ad.setNegativeButton("我要離開", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Kills this app's process outright rather than finishing the activity.
                Process.killProcess(Process.myPid());
            }
        });
        ad.show();
        int ButtonIDs[] = {R.id.button_LoginOnce, R.id.button_Login};
        // Both buttons get the same listener, and onClickLogIn tells them apart by view id.
        for (int i : ButtonIDs) {
            Button button = findViewById(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLogIn(v);
                }
            });
        }
        TextView LoginWarning = findViewById(R.id.textView);
        // Lets the warning text scroll inside its TextView when it is longer than the view.
        LoginWarning.setMovementMethod(new ScrollingMovementMethod());
    }

    public void onClickLogIn(View v) {
        // The account is uppercased, so "abc" and "ABC" are stored the same way.
        NCKUAccount.account = ((EditText) findViewById(R.id.editAccount)).getText().toString().toUpperCase();
        // Only the result of EncryptModule.sha256 on the password text is kept, never the raw
        // text.
        NCKUAccount.password = EncryptModule.sha256(((EditText) findViewById(R.id.editPassword)).getText().toString());
        if (v.getId() == R.id.button_Login)
            NCKUAccount.SaveAccount();

        // Relaunches the app's launch activity with CLEAR_TOP so activities above it are cleared,
        // and then finishes this screen.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();

    }
}
