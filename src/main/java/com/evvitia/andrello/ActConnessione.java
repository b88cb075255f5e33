/*
 * Shows a fixed screen, made of a title string and the no-connection image, with no data or
 * actions.
 */
package com.evvitia.andrello;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class ActConnessione extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets the title from the string resource before the layout is inflated.
        setTitle(getResources().getString(R.string.impossibile_procedere));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_connessione);

        ImageView img = (ImageView)findViewById(R.id.img_con);
        img.setImageResource(R.drawable.no_connection);

    }

}
