// Stand-in for the zxing camera scanner (com.yzq.zxinglibrary.android.CaptureActivity): no camera
// here, so it returns no scan.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
