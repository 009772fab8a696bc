/*
 * Shows a full-screen settings page with a back button and three rows: policy, rate-us and
 * feedback. The policy and feedback rows wait 500 ms on the clicked view, then hand off to
 * FeedbackUtils. The rate-us row opens this app's store page through an ACTION_VIEW intent built
 * from the package name.
 */
package com.syrovio.paint.coloring.All_Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.paint.coloring.R;

import app.util.FeedbackUtils;

public class ActivitySetting extends AppCompatActivity {
    ImageView backImage;
    public View policyContainer;
    public View rateUsView;
    public View feedbackContainer;

    public void openFeedback() {
        // The feedback row leads here, 500 ms after the click.
        FeedbackUtils.sendFeedbackEmail(this);
    }

    public void openPolicy() {
        // The policy row leads here, so the policy link is whatever openDeveloperBlogFallback
        // opens.
        FeedbackUtils.openDeveloperBlogFallback(this);
    }

    public void onFeedbackClicked(View view) {
        // The runnable goes on the view's message queue, so openFeedback later runs on the main
        // thread, 500 ms after the click.
        view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ActivitySetting.this.openFeedback();
            }
        }, 500L);
    }

    public void onPolicyClicked(View view) {
        view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ActivitySetting.this.openPolicy();
            }
        }, 500L);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView: Android throws when a window feature is requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_setting_color);

        TextView titleView = findViewById(R.id.common_header_title);
        // The header title is optional in the layout, unlike the four views below, which are used
        // without null checks and must exist in activity_setting_color.
        if (titleView != null) {
            titleView.setText(R.string.settings);
        }

        backImage = findViewById(R.id.img_back);


        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass back handling directly, which closes this screen.
                ActivitySetting.super.onBackPressed();
                
            }
        });
        
        policyContainer = findViewById(R.id.policy_container);
        policyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // This try covers only the posting of the delayed action; openPolicy itself runs
                // 500 ms later, outside it.
                try {
                    ActivitySetting.this.onPolicyClicked(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rateUsView = findViewById(R.id.rate_us);
        rateUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The package name makes the link point at this app's own listing. When no app
                    // can open it, the exception is printed and nothing else happens.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(intent);
                    
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        feedbackContainer = findViewById(R.id.feedback_container);
        feedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    // As with the policy row, only the posting is guarded; openFeedback runs
                    // later, outside this try.
                    ActivitySetting.this.onFeedbackClicked(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
