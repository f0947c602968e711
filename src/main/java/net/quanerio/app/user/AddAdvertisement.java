/*
 * On a button tap, reads four text fields and builds a member-specific URL from the stored member
 * id and token. It then hands the form to FormPost, which closes the screen on success or marks
 * the fields with the server's errors. The params wrap each value in advertisement[...], while the
 * fields map uses the bare names found in the server's error object.
 */
package net.quanerio.app.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.quanerio.app.R;
import net.quanerio.app.shared.FormPost;

/**
 * Posts the signed-in member's new advertisement in the country of the "id" extra.
 */
public class AddAdvertisement extends ActionBarActivity {

    private EditText advertisementTitle, advertisementDetail, advertisementCityName, advertisementPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_advertisement);

        advertisementTitle = (EditText) findViewById(R.id.advertisement_title);
        advertisementDetail = (EditText) findViewById(R.id.advertisement_detail);
        advertisementCityName = (EditText) findViewById(R.id.advertisement_city_name);
        advertisementPhone = (EditText) findViewById(R.id.advertisement_phone);

        // The preferences object is read on every tap, so a member stored after this screen opened
        // is still picked up. With no member stored, both values read as empty strings.
        final SharedPreferences userInfo = getSharedPreferences("member", Context.MODE_PRIVATE);

        Button addAdvertisementButton = (Button) findViewById(R.id.btnAddAdvertisement);
        addAdvertisementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member id goes in the path and its token in the query. With no member
                // stored, both are empty and the path ends in memberads/.
                String url = "https://api.example/api/v1/memberads/" + userInfo.getString("member_id", "") + "?access_token=YOUR_ACCESS_TOKEN" + "&member_token=" + userInfo.getString("member_authentication_token", "");

                // Each key wraps an attribute in advertisement[...]. Validation errors come back
                // under the bare names, which is why the second map exists.
                Map<String, String> params = new HashMap<String, String>();
                params.put("advertisement[title]", advertisementTitle.getText().toString());
                params.put("advertisement[detail]", advertisementDetail.getText().toString());
                params.put("advertisement[city_name]", advertisementCityName.getText().toString());
                params.put("advertisement[phone]", advertisementPhone.getText().toString());
                // The country is the "id" extra, which TabMainActivity passes on from its own
                // start.
                params.put("advertisement[country_id]", getIntent().getStringExtra("id"));

                // LinkedHashMap keeps the on-screen order, so errors are set from title down to
                // phone.
                Map<String, TextView> fields = new LinkedHashMap<String, TextView>();
                fields.put("title", advertisementTitle);
                fields.put("detail", advertisementDetail);
                fields.put("city_name", advertisementCityName);
                fields.put("phone", advertisementPhone);

                FormPost.post(AddAdvertisement.this, url, params, fields);
            }
        });
    }
}
