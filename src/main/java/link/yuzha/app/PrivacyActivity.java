/*
 * Shows a consent screen: a policy held as an inline HTML string is rendered in a WebView, and two
 * buttons decide the outcome. Agreeing stores a true flag in private SharedPreferences and
 * finishes with RESULT_OK. Disagreeing finishes with RESULT_CANCELED and leaves the stored flag
 * untouched. All setup runs inside onCreate, and any exception there closes the screen rather than
 * showing a half-built layout.
 */
package link.yuzha.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * Holds no fields; every view reference is local to onCreate and is captured only by the click
 * listeners.
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the try so the Activity lifecycle contract is met even when the layout or
        // any later step fails.
        super.onCreate(savedInstanceState);
        try {
            // Any exception from inflation or from the steps below jumps to the catch block, which
            // closes the screen.
            setContentView(R.layout.activity_privacy);

            // The title may be null; nothing below depends on it, so it is not part of the
            // existence check.
            TextView title = findViewById(R.id.privacy_title);
            WebView webView = findViewById(R.id.privacy_webview);
            Button agreeButton = findViewById(R.id.agree_button);

            // 检查控件是否存在
            if (webView == null || agreeButton == null) {
                // Without both the WebView and the agree button the user could neither read nor
                // accept the policy, so the screen closes at once.
                finish();
                // finish() only schedules the close; this return stops the code below from
                // dereferencing the null views.
                return;
            }

            // 设置WebView字体大小
            WebSettings webSettings = webView.getSettings();
            // The inline CSS already sets body text to 14px, so this default mainly covers text
            // that the stylesheet does not size.
            webSettings.setDefaultFontSize(14);
            // Applies the same size to monospace text, so any fixed-width content matches the
            // proportional text.
            webSettings.setDefaultFixedFontSize(14);

            // 隐私政策内容
            String htmlContent = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>body{padding:16px 20px;margin:0;font-size:14px;line-height:1.6;color:#1a1a1a;background-color:#fff;font-family:-apple-system,Roboto,Helvetica,Arial,sans-serif;}h1{text-align:center;margin:16px 0 20px;font-size:22px;font-weight:700;color:#111;}h2{text-align:center;margin:16px 0 8px;font-size:16px;font-weight:600;color:#666;}h3{margin:20px 0 12px;font-size:16px;font-weight:600;color:#1a1a1a;}h4{margin:16px 0 10px;font-size:15px;font-weight:600;color:#1a1a1a;}p{line-height:1.7;margin:8px 0 12px;color:#333;}ul{padding-left:20px;margin:12px 0;}ol{padding-left:20px;margin:12px 0;}li{margin:8px 0;line-height:1.7;color:#333;}li b{color:#1a1a1a;font-weight:600;}strong{color:#1a1a1a;font-weight:600;}.highlight{background:#E8F4F8;padding:16px;border-radius:8px;margin:16px 0 20px;border-left:3px solid #1E88E5;}.highlight p{margin:0;color:#1a1a1a;}</style></head><body><h1>AquaConnect Privacy Policy</h1><h2>Effective Date: December 02, 2025</h2><p><strong>Protecting your privacy is our priority. This Privacy Policy explains how AquaConnect (\"we\", \"us\", \"our\") collects, uses, stores, and protects your information when you use our mobile application, website, and related cloud services.</strong></p><p><strong>By using AquaConnect, you agree to the practices described in this Policy.</strong></p><h3>1. Information We Collect</h3><p>We collect the following categories of information to operate and improve AquaConnect services:</p><h4>1.1 Personally Identifiable Information</h4><ul><li>Name or nickname</li><li>Email address</li><li>Phone number (if provided)</li><li>Account login credentials</li></ul><p>You provide this information when you create an account, register devices, or contact support.</p><h4>1.2 Device Information (Collected Automatically)</h4><ul><li>IP address</li><li>Device model</li><li>Operating system version</li><li>App version</li><li>Browser information (for web access)</li><li>Time of access, log information</li><li>Referring website</li></ul><p>Used for security, diagnostics, analytics, and service operation.</p><h4>1.3 Public Interaction Data</h4><p>If AquaConnect provides public forums, your posted content may be visible to others.</p><p>We recommend reviewing the privacy policies of third-party websites linked from AquaConnect. We are not responsible for their privacy practices.</p><h3>2. Camera and Photo Access</h3><p>AquaConnect may request camera or photo permissions for the following purposes:</p><h4>2.1 QR Code Scanning</h4><ul><li>Used solely for adding or configuring aquarium devices.</li><li>No biometric analysis or face recognition is performed.</li></ul><h4>2.2 Optional Aquarium Photos</h4><ul><li>You may take or upload photos to set tank cover images or track aquarium status.</li><li>These photos are stored only for app features and are never sold to third parties.</li></ul><h4>2.3 Photo Library Access</h4><ul><li>We only access the specific photos you manually select \u2014 we do not scan your entire gallery.</li><li>We do not use image data for advertising, profiling, biometric identification, or unrelated purposes.</li></ul><h3>3. Location and Bluetooth Permissions</h3><h4>3.1 Location</h4><p>Required primarily by certain Android versions to enable:</p><ul><li>Bluetooth scanning</li><li>Wi-Fi provisioning</li></ul><p>Used only for discovering and configuring aquarium devices \u2014 not for tracking your movements.</p><h4>3.2 Bluetooth</h4><p>Used to:</p><ul><li>Discover compatible aquarium devices</li><li>Connect, configure, and control equipment</li><li>Sync data between devices and cloud</li></ul><p>We do not collect Bluetooth data for non-device-related purposes.</p><h3>4. Device &amp; Sensor Data</h3><p>When your aquarium devices connect to AquaConnect, we may process:</p><ul><li>Device identifiers</li><li>Configuration settings</li><li>Sensor data (temperature, pH, water level, ORP, conductivity, etc.)</li><li>Operation logs</li></ul><p>Used exclusively to:</p><ul><li>Display real-time and historical charts</li><li>Enable automation and alerts</li><li>Diagnose performance issues</li><li>Improve system reliability</li></ul><p><strong>We never sell sensor or device data.</strong></p><h3>5. How We Use Your Information</h3><p>We use collected information to:</p><ul><li>Create and manage user accounts</li><li>Connect and control aquarium devices</li><li>Show data, graphs, and logs</li><li>Provide notifications and safety alerts</li><li>Improve and develop new features</li><li>Offer customer support</li><li>Send service announcements</li><li>Send optional product updates or surveys</li></ul><h4>Marketing Communications</h4><p>You may opt out anytime (see Section 10).</p><h4>No Sale of Personal Data</h4><p>AquaConnect does not sell or rent personal information.</p><h4>Trusted Third-Party Service Providers</h4><p>We may use partners for:</p><ul><li>Cloud hosting</li><li>Email delivery</li><li>Analytics (non-tracking)</li><li>Customer support tools</li></ul><p>They may process your data only for the specified purpose and must protect your information.</p><h3>6. Cookies &amp; Similar Technologies</h3><p>We use cookies and local storage to:</p><ul><li>Maintain login state</li><li>Remember preferences</li><li>Improve website experience</li></ul><p>You may disable cookies, but some features may not work fully.</p><h3>7. Data Retention</h3><p>We retain personal data only for as long as necessary to:</p><ul><li>Provide AquaConnect services</li><li>Comply with legal obligations</li><li>Resolve disputes</li><li>Enforce agreements</li></ul><p><strong>Examples:</strong></p><ul><li>Account data \u2192 kept until you delete your account</li><li>Device &amp; sensor logs \u2192 kept until manually deleted or within retention policy</li><li>Support emails \u2192 kept as required by service operations</li></ul><p>After expiration, data will be deleted or anonymized.</p><h3>8. Account Deletion &amp; Data Deletion</h3><p>You may request deletion of:</p><ul><li>Your AquaConnect account</li><li>Personal information</li><li>Uploaded photos</li><li>Device data and logs</li></ul><p><strong>Ways to delete data:</strong></p><ul><li>Use the in-app \"Delete Account\" feature (if available)</li><li>Email: support@aquaconnect.example</li></ul><p>We will delete your data within 30 days unless retained for legal obligations.</p><h3>9. Security of Your Information</h3><p>We implement reasonable administrative, technical, and physical safeguards including:</p><ul><li>HTTPS / SSL encryption</li><li>Encrypted data transmission</li><li>Access control and authentication</li><li>Secure cloud storage practices</li></ul><p>However, no electronic transmission is 100% secure.</p><h3>10. Opt-Out Options</h3><p>You may opt out of:</p><ul><li>Marketing emails</li><li>Newsletters</li><li>Promotional messages</li></ul><p><strong>Contact:</strong> support@aquaconnect.example</p><p>Service-critical messages (e.g., device alerts) cannot be opted out.</p><h3>11. Children's Privacy</h3><p>AquaConnect does not knowingly collect information from children under 13 years old.</p><p>If we learn that we collected information from a child without parental consent, we will delete it promptly.</p><h3>12. International Data Transfers</h3><p>Your data may be stored or processed in countries where we or our partners operate.</p><p>We ensure appropriate safeguards (e.g., contractual clauses) to protect cross-border data.</p><h3>13. Your Rights (GDPR &amp; CCPA)</h3><p><em>(Applicable to EU, UK, and California residents)</em></p><p>You may request:</p><ul><li>Access to your data</li><li>Correction of inaccurate data</li><li>Deletion of personal data</li><li>Restriction of processing</li><li>Export of your data (data portability)</li><li>Withdrawal of consent</li><li>\"Do Not Sell My Personal Information\" (we do not sell data)</li></ul><p><strong>Submit requests via:</strong> support@aquaconnect.example</p><h3>14. Changes to This Policy</h3><p>We may update this Policy periodically.</p><p>Continued use of AquaConnect after changes means you accept the updated terms.</p><h3>15. Contact Us</h3><p>If you have any questions, concerns, or complaints about this Privacy Policy, contact us at:</p><p><strong>Email:</strong> support@aquaconnect.example</p><p><strong>Organization:</strong> AquaConnect</p><p>Last updated: December 02, 2025</p></body></html>";
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);

            // 同意按钮点击事件
            agreeButton.setOnClickListener(new View.OnClickListener() {
                // The same preference file and key must be used by any code that checks for
                // consent, or the flag written here will never be seen.
                @Override
                public void onClick(View v) {
                    // MODE_PRIVATE limits the file to this app's own user ID.
                    SharedPreferences prefs = getSharedPreferences("PrivacyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only ever writes true; nothing in this class clears the flag, so revoking
                    // consent has to happen elsewhere.
                    editor.putBoolean("privacy_agreed", true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background. A read in the same process right after this sees true, even if
                    // the disk write has not finished.
                    editor.apply();

                    // Must be set before finish() so the result is delivered to the starting
                    // activity. Without it the caller would get Activity's default
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    // Ends the screen after recording consent; pressing Agree again is not
                    // possible because the activity is gone.
                    finish();
                }
            });

            // 不同意按钮点击事件
            TextView disagreeButton = findViewById(R.id.disagree_button);
            // The disagree control is optional; when the layout lacks it, the user can only agree
            // or leave with Back. Back yields the default RESULT_CANCELED.
            if (disagreeButton != null) {
                // Looked up as a TextView, so a plain TextView styled as a link works as well as a
                // Button subclass.
                disagreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports refusal without touching preferences, so a true flag stored by
                        // an earlier agreement stays in place.
                        setResult(RESULT_CANCELED);
                        // Closes immediately; what happens after a refusal is left to the activity
                        // that receives the result.
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            // The stack trace goes only to standard error, which shows in logcat; the user gets no
            // message.
            e.printStackTrace();
            // Finishes without calling setResult, so the caller sees RESULT_CANCELED, the same as
            // a refusal.
            finish();
        }
    }
}
