// Stand-in for the ByteDance (Pangle) ad SDK's landscape ad activity
// (com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Landscape_Activity).
// The app only tests activities against this type; nothing starts it, so it has no manifest entry.
package com.bytedance.sdk.openadsdk.stub.activity;

import android.app.Activity;

public class Stub_Standard_Landscape_Activity extends Activity {
}
