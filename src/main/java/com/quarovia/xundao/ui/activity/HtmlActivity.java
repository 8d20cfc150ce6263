/*
 * Shows one of two web pages in an AgentWeb view under a title bar whose back icon closes the
 * activity. The "urlType" extra picks the page: "0" gives the first title and page, and any other
 * value, or no extra, gives the second.
 */
package com.quarovia.xundao.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarovia.xundao.R;
import com.quarovia.xundao.ui.utils.StatusBarUtil;
import com.just.agentweb.AgentWeb;

public class HtmlActivity extends AppCompatActivity {


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427368);
        StatusBarUtil.setTransparentStatusBar(this);
        TextView titleTextView = findViewById(R.id.title_text);
        View backView = findViewById(R.id.back_image);
        backView.setOnClickListener((view) -> finish());
        String urlType = getIntent().getStringExtra("urlType");
        String title;
        String url;
        if ("0".equals(urlType)){
            title = getString(2131624379);
            url = "https://www.indoor-map.example/protection.html";
        }else {
            title = getString(2131624378);
            url= "https://www.indoor-map.example/privacy.html";
        }
        titleTextView.setText(title);
        // The web view fills the html_layout container at match-parent size on both axes (the -1
        // values) and shows the default loading indicator.
        AgentWeb.PreAgentWeb mAgentWeb = AgentWeb.with(this) //传入Activity
                .setAgentWebParent((ViewGroup)findViewById(R.id.html_layout), new LinearLayout.LayoutParams(-1, -1)) //传入父容器
                .useDefaultIndicator()
                .createAgentWeb();
        mAgentWeb.ready();
        mAgentWeb.go(url);
    }

}
