/*
 * Shows a spinner layout as a plain fragment, with an optional text line below it. The message
 * must be set before the view is created, because onCreateView reads it once.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.solvinia.mytvonline.real.R;

public class SpinnerFragment extends Fragment {
    private String message;

    public SpinnerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_spinner, container, false);

        // A null or empty message leaves the text view as the layout defines it.
        if (!TextUtils.isEmpty(message)) {
            TextView textView = root.findViewById(R.id.spinner_text);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        }

        return root;
    }

    /**
     * Affects only the next onCreateView; a view already shown is not updated.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
