package com.velmelor.familytrackingowner

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** What the app keeps, and a request to delete the account on the server. */
class AccountPrivacyActivity:Activity(){
 override fun onCreate(state:Bundle?){super.onCreate(state);val c=this;val l=LinearLayout(c).apply{orientation=LinearLayout.VERTICAL;setPadding(32,48,32,32)}
 l.addView(TextView(c).apply{text="Privacy ও অ্যাকাউন্ট";textSize=23f})
 l.addView(TextView(c).apply{text="এই ফোনে রাখা হয়: সাইন-ইন সেশন, লোকেশন শেয়ারিংয়ের সম্মতি, ইন্টারনেট না থাকলে পাঠানোর অপেক্ষায় থাকা লোকেশন, যাত্রাপথের ইতিহাস ও সতর্কতার সেটিংস। আপনার ফ্যামিলি অ্যাকাউন্টে পাঠানো হয়: লোকেশন, যাত্রাপথ, সময়, ব্যাটারি ও ফোনের ঘটনা।\n\nঅ্যাকাউন্ট মুছতে অনুরোধ পাঠালে সার্ভারে আপনার অ্যাকাউন্ট ও ইতিহাস মুছে ফেলার প্রক্রিয়া শুরু হবে।";textSize=16f;setPadding(0,20,0,20)})
 val status=TextView(c).apply{textSize=16f;setPadding(0,0,0,20)}
 l.addView(Button(c).apply{text="অ্যাকাউন্ট মুছতে অনুরোধ পাঠান";setOnClickListener{val uid=CommunicationApi.userId(c)
  if(uid.isBlank()){status.text="সাইন ইন করা নেই; অনুরোধ পাঠানো যায়নি।";return@setOnClickListener}
  status.text="অনুরোধ পাঠানো হচ্ছে…"
  Thread{val ok=try{CommunicationApi.rpc(c,"ft_request_account_deletion",JSONObject(),uid);true}catch(_:Exception){false}
   runOnUiThread{status.text=if(ok)"অ্যাকাউন্ট মুছে ফেলার অনুরোধ পাঠানো হয়েছে।" else "অনুরোধ পাঠানো যায়নি। ইন্টারনেট পরীক্ষা করে আবার চেষ্টা করুন।"}}.start()}})
 l.addView(status)
 l.addView(Button(c).apply{text="ফিরে যান";setOnClickListener{finish()}});setContentView(ScrollView(c).apply{addView(l)})}
}
