/*
 * Fills a search result row with title, material, author and publisher and loads its cover through
 * FetchableImageView. A cover that is missing, not a valid URL, fails to load, throws while
 * loading or comes back narrower than 5 pixels is replaced by the bundled default cover.
 */
package com.pritetor.cmradapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.huntingca.R;

import java.util.List;

public class CMRSearchResultsAdapter extends ArrayAdapter<CTSearchResult> {

    Context context;
    int resource;
    String response;
    public CMRSearchResultsAdapter(Context context, int resource, List<CTSearchResult> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CTSearchResult searchResult = getItem(position);
        LinearLayout mainLayout;   
        if (convertView == null) {
            mainLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, mainLayout, true);
        }
        else {
            // Recycled rows are reused and all text and image fields are set again below.
            mainLayout = (LinearLayout) convertView;
        }
        TextView title = mainLayout.findViewById(R.id.lblTitle);
        TextView material = mainLayout.findViewById(R.id.lblMaterial);
        TextView author = mainLayout.findViewById(R.id.lblAuthor);
        TextView publisher = mainLayout.findViewById(R.id.lblPublisher);
        title.setText(searchResult.title);
        material.setText(searchResult.material);
        author.setText(searchResult.author);
        publisher.setText(searchResult.publisher);
        final FetchableImageView image = mainLayout.findViewById(R.id.coverImage);
        // URLUtil.isValidUrl rejects null, empty and malformed strings, so those go straight to
        // the default cover without any fetch.
        if(!URLUtil.isValidUrl(searchResult.coverImage)){
            image.setImageResource(R.drawable.defaultcover);
        }
        else {
            try {
                // The listener is set before setImage so callbacks for this fetch reach it; a
                // fetched bitmap narrower than 5 pixels, or a failed fetch, gets the default
                // cover.
                image.setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(Bitmap bitmap, String imageURL) {
                        if (bitmap.getWidth() < 5) {
                            image.setImageResource(R.drawable.defaultcover);
                        }
                    }
                    @Override
                    public void onImageFailure(String reason) {
                        image.setImageResource(R.drawable.defaultcover);
                    }
                });
                image.setImage(searchResult.coverImage, R.drawable.defaultcover);
            } catch (Exception ex) {
                image.setImageResource(R.drawable.defaultcover);
            }
        }
        return mainLayout;
    }
}
