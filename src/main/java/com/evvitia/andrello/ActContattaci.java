/*
 * Shows the contact details stored under "btn_contattaci": address, up to three phone numbers with
 * optional referent labels, fax, email and website. Each tappable row opens a confirmation dialog
 * first; confirming starts a direct call, a mail chooser or a browser view. The rows for phones
 * two and three are made visible and clickable only when their numbers are non-empty, while the
 * first phone, fax, mail and site rows always get a listener. local_data is loaded once in
 * onCreate, and the click handlers read their numbers and addresses from it at click time.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;

import utils.Helper;

@SuppressLint("NewApi")
public class ActContattaci extends AppCompatActivity {

    /**
     * Contact record looked up by "btn_contattaci"; it supplies the title from "btn_text" and
     * every DET_ field shown or dialled on this screen.
     */
    JsonObject local_data;
    JsonObject local_data_azienda;
    private Helper helper = new Helper();

    @Override
    public void onStart(){
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_contattaci);

        local_data = helper.getDataByIdentifier("btn_contattaci",getApplicationContext());
        local_data_azienda = helper.getDataByIdentifier("btn_azienda",getApplicationContext());
        // The title is the record's button label, not a string resource, so it follows whatever
        // the stored data says.
        setTitle(local_data.get("btn_text").getAsString());

        TextView indirizzo = (TextView)findViewById(R.id.txt_indirizzo);
        TextView telefono_1 = (TextView)findViewById(R.id.txt_telefono_1);
        TextView telefono_2 = (TextView)findViewById(R.id.txt_telefono_2);
        TextView telefono_3 = (TextView)findViewById(R.id.txt_telefono_3);
        TextView fax = (TextView)findViewById(R.id.txt_fax);
        TextView mail = (TextView)findViewById(R.id.txt_mail);
        TextView site = (TextView)findViewById(R.id.txt_site);

        indirizzo.setText(local_data.get("DET_INDIRIZZO").getAsString());
        // With a referent of "Office" and number "0123" the row reads "Office:\n0123", the
        // referent on its own line; with an empty referent only the number is shown.
        telefono_1.setText((!local_data.get("DET_REFERENTE_TELEFONO").getAsString().equals("")?local_data.get("DET_REFERENTE_TELEFONO").getAsString()+":\n":"")+local_data.get("DET_TELEFONO").getAsString());
        fax.setText(local_data.get("DET_FAX").getAsString());
        mail.setText(local_data.get("DET_EMAIL").getAsString());
        site.setText(local_data.get("DET_SITO").getAsString());

        // recupero la relative e setto un onclick per la chiamata
        RelativeLayout rel_telefono_1 = (RelativeLayout) findViewById(R.id.relative_telefono_1);
        // The first phone row gets its listener whether or not DET_TELEFONO is empty.
        rel_telefono_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // definisco un alert e chiamo il numero
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));

                // set dialog message
                alertDialogBuilder
                        .setMessage(String.format(getResources().getString(R.string.chiamare_numero), local_data.get("DET_TELEFONO").getAsString()))
                        .setCancelable(false)
                        .setPositiveButton(ActContattaci.this.getResources().getString(R.string.chiama), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // ACTION_CALL dials at once without opening the dialer, which
                                // needs the CALL_PHONE permission; without it startActivity throws
                                // SecurityException.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:"+local_data.get("DET_TELEFONO").getAsString()));
                                // The row's context is this activity, so the call is launched from
                                // it.
                                v.getContext().startActivity(callIntent);
                            }
                        })
                        .setNegativeButton(ActContattaci.this.getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }
        });

        // For the second number the row is made visible and clickable only when it is non-empty;
        // otherwise the row keeps the visibility set in the layout.
        if (!local_data.get("DET_TELEFONO2").getAsString().equals("")){

            // Same label format as the first phone, using the second referent and number.
            telefono_2.setText((!local_data.get("DET_REFERENTE_TELEFONO2").getAsString().equals("")?local_data.get("DET_REFERENTE_TELEFONO2").getAsString()+":\n":"")+local_data.get("DET_TELEFONO2").getAsString());

            // recupero la relative e setto un onclick per la chiamata
            RelativeLayout rel_telefono_2 = (RelativeLayout) findViewById(R.id.relative_telefono_2);
            rel_telefono_2.setVisibility(View.VISIBLE);

            // setto il click per la telefonata
            rel_telefono_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // definisco un alert e chiamo il numero
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                    // set title
                    alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(String.format(getResources().getString(R.string.chiamare_numero), local_data.get("DET_TELEFONO2").getAsString()))
                            .setCancelable(false)
                            .setPositiveButton(ActContattaci.this.getResources().getString(R.string.chiama), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:"+local_data.get("DET_TELEFONO2").getAsString()));
                                    v.getContext().startActivity(callIntent);
                                }
                            })
                            .setNegativeButton(ActContattaci.this.getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            });
        }

        // The third number follows the same rule: the row is shown and wired only when
        // DET_TELEFONO3 is non-empty.
        if (!local_data.get("DET_TELEFONO3").getAsString().equals("")) {

            telefono_3.setText((!local_data.get("DET_REFERENTE_TELEFONO3").getAsString().equals("") ? local_data.get("DET_REFERENTE_TELEFONO3").getAsString() + ":\n" : "") + local_data.get("DET_TELEFONO3").getAsString());

            // recupero la relative e setto un onclick per la chiamata
            RelativeLayout rel_telefono_3 = (RelativeLayout) findViewById(R.id.relative_telefono_3);
            rel_telefono_3.setVisibility(View.VISIBLE);

            // setto il click per la telefonata
            rel_telefono_3.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // definisco un alert e chiamo il numero
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                    // set title
                    alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(String.format(getResources().getString(R.string.chiamare_numero), local_data.get("DET_TELEFONO3").getAsString()))
                            .setCancelable(false)
                            .setPositiveButton(ActContattaci.this.getResources().getString(R.string.chiama), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:" + local_data.get("DET_TELEFONO3").getAsString()));
                                    v.getContext().startActivity(callIntent);
                                }
                            })
                            .setNegativeButton(ActContattaci.this.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            });
        }

        // il fax fa partire di default una chiamata vocale
        RelativeLayout lay_fax = (RelativeLayout) findViewById(R.id.relative_fax);
        // Tapping the fax row starts a voice call to the fax number through the same
        // confirm-then-dial dialog as the phone rows.
        lay_fax.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // definisco un alert e chiamo il numero
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.chiamata_vocale));

                // set dialog message
                alertDialogBuilder
                        .setMessage(String.format(getResources().getString(R.string.chiamare_numero), local_data.get("DET_FAX").getAsString()))
                        .setCancelable(false)
                        .setPositiveButton(ActContattaci.this.getResources().getString(R.string.chiama), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + local_data.get("DET_FAX").getAsString()));
                                v.getContext().startActivity(callIntent);
                            }
                        })
                        .setNegativeButton(ActContattaci.this.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        // mail con messaggio
        RelativeLayout lay_mail = (RelativeLayout) findViewById(R.id.relative_mail);
        // Confirming opens a chooser of mail apps for a message to the stored address with a fixed
        // subject; cancelling only closes the dialog.
        lay_mail.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // definisco un alert e invio la mail
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.contatto_mail));

                // set dialog message
                alertDialogBuilder
                        .setMessage(getResources().getString(R.string.contattarci_mail))
                        .setCancelable(false)
                        .setPositiveButton(ActContattaci.this.getResources().getString(R.string.procedi), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uri.fromParts builds the mailto URI from the raw address, so the
                                // address is encoded as part of the URI rather than joined as
                                // text.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", local_data.get("DET_EMAIL").getAsString(), null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contatto_app));
                                v.getContext().startActivity(Intent.createChooser(intent, ActContattaci.this.getResources().getString(R.string.invio_mail)));
                            }
                        })
                        .setNegativeButton(ActContattaci.this.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        // sito
        RelativeLayout lay_site = (RelativeLayout) findViewById(R.id.relative_site);
        // The website row always gets a listener; confirming hands the stored address to whatever
        // app handles it.
        lay_site.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // definisco un alert e apro il sito
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.apertura_web));

                // set dialog message
                alertDialogBuilder
                        .setMessage(String.format(getResources().getString(R.string.aprire_web), local_data.get("DET_SITO").getAsString()+" ?"))
                        .setCancelable(false)
                        .setPositiveButton(ActContattaci.this.getResources().getString(R.string.apri), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The stored value is parsed into the URI unchanged, so its scheme
                                // decides which app can open it.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(local_data.get("DET_SITO").getAsString()));
                                v.getContext().startActivity(intent);
                            }
                        })
                        .setNegativeButton(ActContattaci.this.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

    }
}
