/*
 * Shows an observation text passed in through the OBS extra and, unless opened read-only, hands
 * the typed text back when the screen closes. The read-only flag set in onCreate is the state
 * shared with onBackPressed: it disables the field and skips setResult, so the caller then gets
 * the default cancelled result with no data.
 */
package com.alnozo.confirm821.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.alnozo.confirm821.R;

/**
 * Shows the observation of a checklist activity in one text field and hands it back as "result_obs".
 */
public final class ObsActivity extends AppCompatActivity {

    private EditText _obsEditText;
    private boolean _isReadOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to false, so a caller that sends no flag gets an editable field.
        _isReadOnly = intent.getBooleanExtra("com.alnozo.confirm821.READONLYMODE", false);

        _obsEditText = new EditText(this);
        _obsEditText.setGravity(Gravity.TOP);
        _obsEditText.setHint("Observação");
        // A missing OBS extra gives null, which setText shows as an empty field.
        _obsEditText.setText(intent.getStringExtra("com.alnozo.confirm821.OBS"));
        _obsEditText.setEnabled(!_isReadOnly);
        setContentView(_obsEditText);

        setTitle("Observação");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The OK item and the up arrow both go through onBackPressed, so every way out uses the
        // same result logic.
        if (id == R.id.action_ok || id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!_isReadOnly) {
            Intent data = new Intent();
            data.putExtra("result_obs", _obsEditText.getText().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
