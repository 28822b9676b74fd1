// Stand-in for the IM SDK's UI kit: a fragment driven by a rong:// URI, given as argument or by the hosting activity's intent.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class UriFragment extends Fragment {
    public static final String RONG_URI = "RONG_URI";

    public void setUri(Uri uri) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putParcelable(RONG_URI, uri);
        setArguments(arguments);
    }

    public Uri getUri() {
        Uri uri = getArguments() == null ? null : (Uri) getArguments().getParcelable(RONG_URI);
        if (uri == null && getActivity() != null && getActivity().getIntent() != null) {
            uri = getActivity().getIntent().getData();
        }
        return uri;
    }
}
