/*
 * Parses the backend's JSON route list into a list of names and a list of guids. It shows the
 * names in a simple list and returns the tapped row's guid with RESULT_OK.
 */
package com.valtavo.code.activity.switchroute;

import andbackend.Andbackend;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the backend's routes; the tapped one goes back to the caller as "PROXY_GUID".
 */
public class SwitchRouteActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.page_switch_route;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_switch_route;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        List<String> names = new ArrayList<>();
        List<String> guids = new ArrayList<>();
        // A JSON error ends parsing, and any routes read before it stay in the lists; an
        // unreadable list leaves the screen empty.
        try {
            JSONArray routes = new JSONArray(Andbackend.getRouteList());
            for (int i = 0; i < routes.length(); i++) {
                // Each entry must have both "name" and "guid" strings; getString throws when
                // either is missing.
                names.add(routes.getJSONObject(i).getString("name"));
                guids.add(routes.getJSONObject(i).getString("guid"));
            }
        } catch (JSONException e) {
            // No routes to show.
        }
        ListView list = findViewById(R.id.route_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the adapter's names, and guids was filled in the same loop order.
            setResult(RESULT_OK, new Intent().putExtra("PROXY_GUID", guids.get(position)));
            // Leaving with back instead of a tap keeps the default RESULT_CANCELED, and no guid is
            // returned.
            finish();
        });
    }
}
