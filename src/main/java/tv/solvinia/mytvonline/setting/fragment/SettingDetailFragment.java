/*
 * Shows a title and a detail text in a simple fragment layout; the setters write into the views
 * captured in onCreateView, so they only work once the view has been created.
 */
package tv.solvinia.mytvonline.setting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.solvinia.mytvonline.real.R;

public class SettingDetailFragment extends Fragment {

    private TextView mTitleView = null;
    private TextView mDetailView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_detail, container, false);
        mTitleView = (TextView) view.findViewById(R.id.title_txt);
        mDetailView = (TextView) view.findViewById(R.id.detail_txt);
        return view;
    }

    /**
     * mTitleView is null until onCreateView has run, so calling this earlier fails.
     */
    public void setTitleText(String title) {
        mTitleView.setText(title);
    }

    public void setDetailText(String detail) {
        mDetailView.setText(detail);
    }
}
