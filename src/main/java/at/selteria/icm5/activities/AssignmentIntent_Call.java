package at.selteria.icm5.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.selteria.icm5.functions.Interface;

/**
 * Aktivität ohne eigenes Layout (Aktion "Anrufen" der Auftragsanfrage): öffnet die Wählhilfe mit
 * der Nummer "phone" und schließt.
 */
public class AssignmentIntent_Call extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String phone = getIntent().getStringExtra("phone");
        if (phone != null && !phone.isEmpty())
            Interface.Call(this, phone);
        finish();
    }
}
