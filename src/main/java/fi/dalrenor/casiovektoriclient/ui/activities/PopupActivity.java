/*
 * Shows a title and message taken from intent extras in the activity_popup layout and closes
 * through closePopup; createPopupIntent builds the intent that carries them.
 */
package fi.dalrenor.casiovektoriclient.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import fi.dalrenor.casiovektoriclient.R;

public class PopupActivity extends AppCompatActivity {

    /**
     * The intent has only an action, with no component or package, so which activity it opens
     * depends on intent filters for that action string; the extra keys match those read in
     * onCreate.
     */
    public static Intent createPopupIntent(final String title, final String message) {
        Intent intent = new Intent("fi.dalrenor.casiovektoriclient.services.PopupActivity.SHOW");
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.PopupActivity.TITLE", title);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.PopupActivity.MESSAGE", message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        ((TextView)findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("fi.dalrenor.casiovektoriclient.services.PopupActivity.TITLE"));
        ((TextView)findViewById(R.id.tvMessage)).setText(getIntent().getStringExtra("fi.dalrenor.casiovektoriclient.services.PopupActivity.MESSAGE"));
    }

    public void closePopup(View view) {
        finish();
    }
}
