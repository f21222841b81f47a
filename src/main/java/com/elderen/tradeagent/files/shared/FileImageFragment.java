/*
 * Loads the "large" variant of the file's URI into the page's one ImageView once the view exists,
 * and titles the page with the file's text.
 */
package com.elderen.tradeagent.files.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;

/**
 * Shows the image file passed under "object" (a product image) across the whole page, loaded by
 * the platform's Picasso like the product list's thumbnails.
 */
public class FileImageFragment extends OrmFragment {

    public OrmFile getFile() {
        // The cast throws ClassCastException if the parent's "object" holds something other than
        // an OrmFile.
        return (OrmFile) getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OrmFile file = getFile();
        ImageView imageView = view.findViewById(R.id.iv_image);
        // With no file or no Picasso instance, the image view stays as the layout defines it, and
        // no message is shown.
        if (file != null && ElderenPlatform.instance().getPicasso() != null) {
            ElderenPlatform.instance().getPicasso()
                    .load(file.getUri("large"))
                    .into(imageView);
        }
    }

    @Override
    public String getTitle() {
        return StringHelper.toString(getFile(), R.string.catalog_file);
    }
}
