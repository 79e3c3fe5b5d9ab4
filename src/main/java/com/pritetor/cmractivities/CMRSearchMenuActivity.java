/*
 * Shows the catalog search menu and turns a tap on one of its views into a catalog search, passing
 * that view's tag along as the material filter.
 */
package com.pritetor.cmractivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.pritetor.huntingca.R;

public class CMRSearchMenuActivity extends CMRBaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = getResources().getString(R.string.screen_search_catalog);
        // Inflate the content view
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.inflate();
        super.onCreate(savedInstanceState);
    }

    /**
     * A view with no tag throws a NullPointerException in toString, which is caught so the search
     * still starts with an empty material.
     */
    public void onStartSearch(View v){
        String material = "";
        try {
            material = v.getTag().toString();
        }
        catch(NullPointerException ignored){
        }
        Intent intent = new Intent(this, CMRSearchCatalogActivity.class);
        intent.putExtra("MATERIAL", material);
        startActivity(intent);
    }
}
