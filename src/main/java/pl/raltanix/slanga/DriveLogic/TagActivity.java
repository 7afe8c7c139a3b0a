/*
 * Activity that only shows the activity_tag layout: onCreate calls the parent and sets that
 * content view.
 */
package pl.raltanix.slanga.DriveLogic;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TagActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);



    }
}
