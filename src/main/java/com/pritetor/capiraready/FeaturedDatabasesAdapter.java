/*
 * Adapts the list of digital resources to row views, filling in each row's name, description and
 * remotely fetched icon. getView reuses a recycled row when it is given one. Otherwise it wraps a
 * freshly inflated cell layout in a new LinearLayout. It then builds the icon URL from the web
 * services base, the library code and the entry's image name.
 */
package com.pritetor.capiraready;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.pritetor.ctutilities.CTConfigurationManager;

import java.util.List;

public class FeaturedDatabasesAdapter extends ArrayAdapter<CMRDigitalService> {
    int resource;
    String response;
    Context context;
    FetchableImageView image;
    String libraryCode;

    //Initialize adapter
    public FeaturedDatabasesAdapter(Context context, int resource, List<CMRDigitalService> items, String code) {
        super(context, resource, items);
        this.resource=resource;
        this.libraryCode = code;
        this.context =context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout serviceView;

        //Get the current service
         CMRDigitalService service = getItem(position);

        // Without a recycled view, the cell is inflated into a new LinearLayout. Recycled views
        // must therefore also be LinearLayouts for the cast below to work.
        if (convertView == null) {
            serviceView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource,  serviceView, true);
        } else {
            serviceView = (LinearLayout) convertView;
        }

        TextView lblName = serviceView.findViewById(R.id.lblName);
        TextView lblDescription = serviceView.findViewById(R.id.lblDescription);
        FetchableImageView imgService = serviceView.findViewById(R.id.imgService);

        lblName.setText(service.serviceName);
        lblDescription.setText(service.serviceDescription);

        imgService.setListener(new FetchableImageView.FetchableImageViewListener() {
            @Override
            public void onImageFetched(Bitmap bitmap, String format) {
                bitmap.getWidth();
            }

            @Override
            public void onImageFailure(String errorMessage) {

            }
        });

        try {
            // For code "abc" and image "db.png", the URL is the web services base followed by
            // /configurations/libraryapp/abc/icons/db.png.
            String imageURL = CTConfigurationManager.webServicesUrl() + "/configurations/libraryapp/" + libraryCode + "/icons/" + service.serviceImage;
            Log.d("Image Url", imageURL);

            // Errors from building the URL or fetching the image are swallowed, which leaves the
            // image view as it was.
            imgService.setImage(imageURL, null);
        } catch(Exception exception) {

        }

        return serviceView;
    }
}
