/*
 * An edit text with a microphone icon on its right edge that fills the field by speech. Tapping
 * the icon stores the text on each side of the cursor in static fields. It then attaches a
 * headless fragment and starts the speech recognizer from that fragment. The fragment's result
 * callback inserts the first recognised phrase between the stored halves and writes the result
 * back to the field. The static fields and the single reused fragment are shared by every
 * instance, so the tap must always record this state before the result arrives.
 */
package at.selteria.icm5.views;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import at.selteria.icm5.R;
import at.selteria.icm5.global.Codes;

import java.util.ArrayList;

public class VoiceEditText extends AppCompatEditText
{

    private Drawable drawableRight;

    /**
     * These fields are static, so every VoiceEditText shares them with
     * AuxiliaryFragment.onActivityResult. They are set on each icon tap and read when recognition
     * returns.
     */
    static String textBeforeCursor;
    static String textAfterCursor;

    /**
     * Holds the cursor offset at tap time, or -1 when the field was empty. A value of -1 makes the
     * result handler replace the text with the phrase alone.
     */
    static int position;

    static String textToSet;


    private int actionX, actionY;
    /**
     * Alias for this view that is handed to the fragment, so the recognised text is written back
     * here.
     */
    private EditText editText = this;
    private Context context;

    public VoiceEditText(Context context) {
        super(context);
        this.context=context;
    }

    public VoiceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public VoiceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        drawableRight = right;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On every attach, any right drawable from the layout is replaced with the microphone
        // icon. The setCompoundDrawables override records it for hit-testing.
        this.drawableRight = getResources().getDrawable(R.drawable.microphone_edittext);
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, this.drawableRight, null);

    }

    public void setEditTextText(String text)
    {
        editText.setText(text);
        editText.setSelection(editText.getText().toString().length());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionX = (int) event.getX();
                actionY = (int) event.getY();
                // A press counts as hitting the icon when its x lies within the icon's intrinsic
                // width of the right edge. For example, in a 400px view with a 48px icon, any x
                // above 352 hits. Padding is not subtracted.
                if (drawableRight != null && actionX > (getWidth()
                        - drawableRight.getIntrinsicWidth())) {

                    String text = editText.getText().toString();
                    if(text != null && !text.equals("")) {
                        // Splits the text at the selection start. For "hello world" with the
                        // cursor at 5, the halves are "hello" and " world".
                        position = editText.getSelectionStart();
                        textBeforeCursor = text.substring(0, position);
                        textAfterCursor = text.substring(position, text.length());
                    }
                    else
                    {
                        position = -1;
                        textBeforeCursor = "";
                        textAfterCursor = "";
                    }

                    // The context must be a FragmentActivity; any other context throws a
                    // ClassCastException.
                    FragmentManager fragMan = ((FragmentActivity)getContext()).getFragmentManager();


                    AuxiliaryFragment fragment;

                    fragment = AuxiliaryFragment.getInstance(editText,getContext());

                    // The fragment is added only once, and the pending transaction is executed at
                    // once so that the fragment is attached before startActivityForResult is
                    // called on it.
                    if (!fragment.isAdded()) {
                        fragMan.beginTransaction().add(fragment, "FRAGMENT_TAG").commit();
                        fragMan.executePendingTransactions();
                    }

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getResources().getString(R.string.speak_comment));
                    fragment.startActivityForResult(intent, Codes.NOTICE_VOICE.intValue());

                    // Returns without calling super, so the base text view does not process this
                    // press.
                    return false;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        this.drawableRight = null;
        super.finalize();
    }



    /**
     * A fragment with no view that only receives the speech recognizer's result. One static
     * instance is rebound to whichever field was tapped last.
     */
    public static class AuxiliaryFragment extends Fragment {

        private EditText editText;
        private static AuxiliaryFragment instance;


        public AuxiliaryFragment() {

        }

        private void setEditText(EditText et)
        {
            editText = et;
        }

        private void setContext(Context cont)
        {
            context = cont;

        }

        private Context context;

        public AuxiliaryFragment(EditText editText, Context context) {

            this.editText = editText;
            this.context = context;
        }

        public static AuxiliaryFragment getInstance(EditText editText, Context context)
        {


            // The shared instance is created on first use. Later calls rebind it to the newest
            // field and context.
            if(instance == null)
                instance = new AuxiliaryFragment(editText,context);

            else
            {
                instance.setContext(context);
                instance.setEditText(editText);
            }


            return instance;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clears the shared instance only if it is still this one, so the next tap builds a
            // fresh fragment.
            if (instance == this)
                instance = null;
            editText = null;
            context = null;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == Codes.NOTICE_VOICE.intValue() && resultCode == Activity.RESULT_OK) {


                try {

                    ArrayList<String> matches = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);

                    // Only the first match is used. Null data or an empty list goes to the catch
                    // block, which clears the field.
                    String s = matches.get(0);


                    if (position != -1) {
                        // A single space is added only where a side is non-empty. With before
                        // "hello", after " world" and phrase "big", the result is "hello big
                        // world", because the after half keeps its own leading space.
                        textToSet = !textBeforeCursor.equals("") ? textBeforeCursor + " " : "";
                        textToSet += s;
                        textToSet += !textAfterCursor.equals("") ? " " + textAfterCursor : "";
                    } else
                        textToSet = matches.get(0);
                } catch (Exception ex) {

                    textToSet = "";
                } finally {

                    // Runs even after an exception, writing the result and then moving the cursor
                    // to the end.
                    if(editText != null) {
                        editText.setText(textToSet);
                        editText.setSelection(editText.getText().toString().length());
                    }

                }
            }
            super.onActivityResult(requestCode, resultCode, data);
            // Removes the fragment after every result, whatever the request code, so the next tap
            // re-adds it. The removal is skipped once the activity is destroyed.
            if(!getActivity().isDestroyed())
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();

        }
    }
}
