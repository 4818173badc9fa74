package com.valtavo.code.utils.area;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtavo.code.R;
import com.valtavo.code.activity.PageActivity;

/**
 * The country list ("REGION|Name|code" entries of R.array.countries). A tap returns the name as
 * "countryName" and the dialing code as "countryNumber".
 */
public class CountryActivity extends PageActivity {

    @Override
    protected int getTitleId() {
        return R.string.country_code;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] countries = getResources().getStringArray(R.array.countries);
        String[] labels = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            String[] parts = countries[i].split("\\|");
            labels[i] = parts[1] + " (+" + parts[2] + ")";
        }
        ListView list = findViewById(R.id.countryList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String[] parts = countries[position].split("\\|");
            setResult(RESULT_OK, new Intent().putExtra("countryName", parts[1]).putExtra("countryNumber", parts[2]));
            finish();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_country;
    }
}
