/*
 * Shows a full-screen numeric keypad that edits a number held as text in one label and hands the
 * result back to its caller. The starting value comes from a parameter passed in the launch
 * extras: a Double is shown formatted with two decimals and a String as is, while a TextView or
 * EditText is both read from and remembered. Each key's tag selects an edit in modifyToGiven. The
 * key tagged "done" writes the text back to the remembered view, returns the parsed number and
 * closes.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Vector;

public class NumberInput extends Activity implements View.OnClickListener{
    private Context context;
    /**
     * Holds every keypad button so one loop can attach this activity as their click listener;
     * onClick tells them apart only by tag.
     */
    private Vector<Button> buttonVector=new Vector<>();
    private boolean changes=false;
    private LinearLayout layout;
    private TableLayout tableLayout;
    private TextView text_number;

    /**
     * Locale-default number format fixed to exactly two decimals in onCreate; it both formats
     * displayed values and parses the label back to a double.
     */
    private NumberFormat formatter = NumberFormat.getNumberInstance();

    /**
     * Set only when the caller passed a view; "done" copies the final text into it.
     */
    private View referenceView=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_numberinput);

        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        context=this;
        layout=(LinearLayout)findViewById(R.id.layout);
        tableLayout=(TableLayout)findViewById(R.id.table_layout);
        text_number=(TextView)findViewById(R.id.text_number);

        buttonVector.add((Button)findViewById(R.id.button0));
        buttonVector.add((Button)findViewById(R.id.button1));
        buttonVector.add((Button)findViewById(R.id.button2));
        buttonVector.add((Button)findViewById(R.id.button3));
        buttonVector.add((Button)findViewById(R.id.button4));
        buttonVector.add((Button)findViewById(R.id.button5));
        buttonVector.add((Button)findViewById(R.id.button6));
        buttonVector.add((Button)findViewById(R.id.button7));
        buttonVector.add((Button)findViewById(R.id.button8));
        buttonVector.add((Button)findViewById(R.id.button9));
        buttonVector.add((Button)findViewById(R.id.button_dot));
        buttonVector.add((Button)findViewById(R.id.button_back));
        buttonVector.add((Button)findViewById(R.id.button_clear));
        buttonVector.add((Button)findViewById(R.id.button_plusminus));
        buttonVector.add((Button)findViewById(R.id.button_done));
        buttonVector.add((Button)findViewById(R.id.button_plus10));
        buttonVector.add((Button)findViewById(R.id.button_plus20));
        buttonVector.add((Button)findViewById(R.id.button_plus50));

        for(Button b:this.buttonVector){
            b.setOnClickListener(this);
        }
        Bundle bundle=getIntent().getExtras();
        Object o;
        // Any failure while reading the parameter is swallowed, leaving the label at its layout
        // default.
        try {
            o = Parameter.GetParameter(bundle);
            if (o != null) {
                if (o instanceof Double) {
                    text_number.setText(formatter.format((double) o));
                } else if (o instanceof String) {
                    text_number.setText((String) o);
                } else if (o instanceof View) {
                    View v = (View) o;
                    referenceView = v;
                    if (v instanceof EditText) {
                        EditText e = (EditText) v;
                        text_number.setText(e.getText().toString());
                    } else if (v instanceof TextView) {
                        TextView t = (TextView) v;
                        text_number.setText(t.getText().toString());
                    }
                }
            }
        }catch (Exception ex){
        }

    }
    /**
     * Applies one key tag to the label text. Tags starting with "+" add a whole amount;
     * "plusminus", "dot", "clear" and "back" are commands; any other tag is appended as typed
     * text. Any exception, such as text the formatter cannot parse or an empty label on "back", is
     * swallowed and leaves the label as it was.
     */
    private void modifyToGiven(String c){
        try {
            // Example in a locale with a comma decimal separator: label "12,50" and tag "+20"
            // parse to 12.5 and 20, giving "32,50". The sum is always reformatted to two decimals.
            if(c.startsWith("+")){
                double d1=formatter.parse(text_number.getText().toString()).doubleValue();
                int temp2=Integer.parseInt(c.replace("+",""));
                double d2=temp2/1d;
                text_number.setText(formatter.format(d1+d2));
                return;
            }
            // Negates the parsed value and reformats it, so "3,5" becomes "-3,50" with a comma
            // separator.
            if(c.equals("plusminus")){
                double x=(formatter.parse(text_number.getText().toString()).doubleValue())*-1;
                text_number.setText(formatter.format(x));
                return;
            }
            if(c.equals("dot")){
                String s=text_number.getText().toString();
                // A dot on the zero placeholder starts a fresh fraction. Otherwise the locale's
                // decimal separator is added only if none is present.
                String sep=String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
                if(s.equals("0,00")||s.equals(formatter.format(0d))){
                    s="0"+sep;
                }else{
                    if(!text_number.getText().toString().contains(sep)){
                        s=text_number.getText().toString()+sep;
                    }
                }
                text_number.setText(s);
                return;
            }
            // Resets to the same "0,00" placeholder that the digit and dot branches test for.
            if(c.equals("clear")){
                text_number.setText("0,00");
                return;
            }
            // Drops the last character; when nothing remains, the placeholder returns instead of
            // an empty label.
            if(c.equals("back")){
                String s=text_number.getText().toString();
                s=s.substring(0,s.length()-1);
                if(s.length()>0){
                    text_number.setText(s);
                }else{
                    text_number.setText("0,00");
                }
                return;
            }
            // Digit keys: on the placeholder the digit replaces it, so "0,00" plus "7" gives "7";
            // otherwise it is appended, so "7" plus "5" gives "75".
            String s=text_number.getText().toString();
            if(s.equals("0,00")){
                s=c;
            }else{
                s=s+c;
            }
            text_number.setText(s);
        }catch (Exception ex){}
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        if(view instanceof Button) {
            String tag="";
            if(view.getTag()!=null){
                tag=view.getTag().toString();
            }
            // Only the "done" key ends the activity; every other tag is an edit.
            if(tag.equals("done")){
                if(referenceView!=null&& referenceView instanceof EditText){
                    ((EditText)referenceView).setText(text_number.getText().toString());
                }else if(referenceView!=null&& referenceView instanceof TextView){
                    ((TextView)referenceView).setText(text_number.getText().toString());
                }
                // Falls back to 0 when the label cannot be parsed, so the caller always receives a
                // number.
                double value=0;
                try{
                    value=formatter.parse(text_number.getText().toString()).doubleValue();
                }catch (Exception ex){}
                intent.putExtra("number", value);
                // The result code is Codes.NUMBERINPUT rather than RESULT_OK, so the caller must
                // compare against that value.
                setResult(Codes.NUMBERINPUT.intValue(), intent);
                finish();
            }else{
                modifyToGiven(tag);
            }
        }
    }
}
