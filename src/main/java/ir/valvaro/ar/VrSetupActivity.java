/*
 * Shows a scrolling screen with two buttons: one edits the headset lens profile, the other
 * finishes the activity. The lens dialog reads the current CardboardDevice.DeviceParams from
 * ViewerProfile, fills its fields from them and, on save, writes a profile parsed from a URL or an
 * edited copy through ViewerProfile.save. Its reset button removes the "profile" key from the "vr"
 * preferences. While the activity is in the foreground, PhoneSession is resumed if it has a code
 * and is paused when the activity pauses.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.cardboard.proto.CardboardDevice;

public final class VrSetupActivity extends Activity {
    @Override public void onCreate(Bundle saved){
        super.onCreate(saved); Ui.window(this);
        // The column sits inside a ScrollView so that all of the text and buttons can be reached
        // on short screens.
        ScrollView sv=new ScrollView(this);sv.setBackgroundColor(0xfff5edda);LinearLayout o=Ui.column(this);int p=Ui.dp(this,22f);o.setPadding(p,p,p,p);sv.addView(o);setContentView(sv);
        o.addView(Ui.text(this,"عدسی عینک · کابوی‌ها",27,0xff354b3b,true));Ui.gap(o,16);o.addView(Ui.text(this,"پروفایل عدسی عینک را تنظیم کن؛ سپس به صفحهٔ نمایشگر برگرد و حالت با عینک را انتخاب کن. دوربین عقب باید بیرون از قاب عینک دید باز داشته باشد.",16,Ui.INK,false));
        add(o,"تنظیم عدسی‌های عینک",this::lens);add(o,"برگشت به نمایشگر",this::finish);
        // Opens the lens dialog directly when started with the "lens" extra, but not again after recreation.
        if(saved==null&&getIntent().getBooleanExtra("lens",false))lens();} 
    /**
     * Each button follows a 12 dp gap, fills the width (-1 is MATCH_PARENT) and is 54 dp high.
     */
    private void add(LinearLayout o,String label,Runnable action){Ui.gap(o,12);Button b=Ui.button(this,label,true);o.addView(b,new LinearLayout.LayoutParams(-1,Ui.dp(this,54f)));b.setOnClickListener(view->action.run());}
    /**
     * Number fields accept decimals. The text field uses the URI variation for pasted profile
     * links. Each field's label is added above it.
     */
    private void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();} private EditText field(LinearLayout o,String label,String value,boolean number){o.addView(Ui.text(this,label,13,Ui.MUTED,false));EditText e=new EditText(this);e.setSingleLine(true);e.setText(value);e.setTextSize(16);e.setInputType(number?InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);o.addView(e);return e;}
    // A profile URL, if given, takes precedence over the manual fields, which start from the current profile.
    private void lens(){CardboardDevice.DeviceParams p=ViewerProfile.get(this);LinearLayout o=Ui.column(this);int pad=Ui.dp(this,18f);o.setPadding(pad,pad,pad,pad);ScrollView sv=new ScrollView(this);sv.addView(o);o.addView(Ui.text(this,"مشخصات عینک را وارد کن. تنظیم اولیه برای Cardboard است و ممکن است با عدسی عینک تو تطابق نداشته باشد.",14,Ui.INK,false));EditText url=field(o,"لینک کامل پروفایل QR عینک (اختیاری)","",false);EditText lens=field(o,"فاصلهٔ مرکز عدسی‌ها، میلی‌متر",String.valueOf(Math.round(p.getInterLensDistance()*1000f)),true);EditText screen=field(o,"فاصلهٔ نمایشگر تا عدسی، میلی‌متر",String.valueOf(Math.round(p.getScreenToLensDistance()*1000f)),true);EditText k1=field(o,"ضریب اعوجاج اول",String.valueOf(p.getDistortionCoefficientsCount()>0?p.getDistortionCoefficients(0):0f),true);EditText k2=field(o,"ضریب اعوجاج دوم",String.valueOf(p.getDistortionCoefficientsCount()>1?p.getDistortionCoefficients(1):0f),true);o.addView(Ui.text(this,"برای QR، نشانی بازشده‌ای را بچسبان که پارامتر p دارد. لینک کوتاه بدون p خوانده نمی‌شود. مقدارهای دستی باید از مشخصات سازنده باشند؛ پس از تنظیم، هم‌پوشانی دو تصویر را پیش از شروع بازی بررسی کن.",12,Ui.MUTED,false));AlertDialog d=new AlertDialog.Builder(this).setTitle("عدسی عینک").setView(sv).setNegativeButton("بستن",null).setNeutralButton("تنظیم اولیه",(x,i)->{getSharedPreferences("vr",MODE_PRIVATE).edit().remove("profile").apply();message("پروفایل اولیهٔ Cardboard انتخاب شد.");}).setPositiveButton("ذخیره",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{ViewerProfile.save(this,!url.getText().toString().trim().isEmpty()?ViewerProfile.fromUrl(url.getText().toString()):p.toBuilder().setInterLensDistance(Float.parseFloat(lens.getText().toString())/1000f).setScreenToLensDistance(Float.parseFloat(screen.getText().toString())/1000f).clearDistortionCoefficients().addDistortionCoefficients(Float.parseFloat(k1.getText().toString())).addDistortionCoefficients(Float.parseFloat(k2.getText().toString())).build());d.dismiss();message("تنظیمات عدسی ذخیره شد.");}catch(Exception unused){message("مقادیر یا لینک معتبر نیستند؛ از اعداد انگلیسی استفاده کن.");}}));d.show();}
    /**
     * resume is tried only when PhoneSession has a non-empty code, and a failure shows a toast
     * instead of propagating. pause runs before super.onPause.
     */
    @Override protected void onResume(){super.onResume();if(!PhoneSession.code().isEmpty())try{PhoneSession.resume();}catch(Exception unused){message("پس از بازگشت، اتصال گوشی تفنگ را بررسی کن.");}} @Override protected void onPause(){PhoneSession.pause();super.onPause();}
}
