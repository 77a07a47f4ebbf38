/*
 * Shows one switch for personalised recommendation, reading its state from two stored keys and
 * rewriting both keys on every toggle. Either key marking recommendation as off is enough to show
 * the switch unchecked.
 */
package com.syritec.kuaichuan.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.blankj.utilcode.util.SPStaticUtils;
import com.syritec.kuaichuan.R;

/**
 * 个性化设置：个性化推荐开关。
 * Off stores "isRecommend" = true and "IndividuationAd" = 1, which hide the recommendation banner of
 * the apps page; on stores false and 0.
 */
public class IndividuationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individuation);
        SwitchCompat switchRecommend = findViewById(R.id.switch_recommend);
        // With neither key stored, the defaults false and -1 leave the switch checked; isRecommend
        // true or IndividuationAd 1 alone unchecks it.
        switchRecommend.setChecked(!(SPStaticUtils.getBoolean("isRecommend")
                || SPStaticUtils.getInt("IndividuationAd") == 1));
        switchRecommend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both keys are written in the same callback so they cannot disagree after a
                // toggle.
                SPStaticUtils.put("isRecommend", !isChecked);
                SPStaticUtils.put("IndividuationAd", isChecked ? 0 : 1);
            }
        });
    }
}
