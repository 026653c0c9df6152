/*
 * Shows the consent screen and turns sharing on only after several gates pass. Pressing the enable
 * button checks the checkbox, the radio choice and PackageAccess, stores the pending user and
 * mode, then starts a permission chain. The chain asks for notifications on API 33 and up, then
 * location. Each grant re-enters requestNextPermission until consent is saved and the foreground
 * LocationService starts. Any denial, a user switch or Stop clears the pending state and ends the
 * flow.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class SharingSettingsActivity:Activity(){
 /**
  * These hold the choice across permission dialogs. A blank pendingUser means no enable is in
  * progress.
  */
 private var pendingUser=""; private var pendingMode=""
 override fun onCreate(state:Bundle?){super.onCreate(state);render()}
 /**
  * Rebuilds the whole view tree on each call, so calling it after a state change refreshes the
  * status line.
  */
 private fun render(){val c=this;val l=LinearLayout(c).apply{orientation=LinearLayout.VERTICAL;setPadding(32,48,32,32)}
 l.addView(TextView(c).apply{text="লোকেশন শেয়ারিং / Location sharing";textSize=23f})
 l.addView(TextView(c).apply{text=if(SharingConsent.enabled(c))"এই ফোনে শেয়ারিং চালু আছে" else"এই ফোনে শেয়ারিং বন্ধ আছে";textSize=17f;setPadding(0,20,0,20)})
 l.addView(TextView(c).apply{text="Family Tracking এই ফোনের সঠিক লোকেশন, যাত্রাপথ, সময় ও ব্যাটারি সংগ্রহ করে আপনার সংযুক্ত ফ্যামিলি অ্যাকাউন্টে পাঠায়। শেয়ারিং চালু থাকলে অ্যাপ বন্ধ বা স্ক্রিন বন্ধ অবস্থাতেও সংগ্রহ চলবে। ইন্টারনেট না থাকলে ফোনে সংরক্ষণ করে সংযোগ ফিরলে পাঠাবে। আগে সংরক্ষিত ডেটা শেয়ারিং আবার চালু করলে পাঠানো হতে পারে।\n\nফোনের ব্যবহারকারী ট্র্যাকিংয়ের নোটিফিকেশন দেখতে পাবেন। এই পেজ বা নোটিফিকেশনের Stop দিয়ে সংগ্রহ ও পরবর্তী আপলোড বন্ধ করা যাবে। আগে সার্ভারে পাঠানো ইতিহাস এতে মুছবে না।\n\nশিশুর ক্ষেত্রে দায়িত্বশীল অভিভাবক এই ফোনে সেটআপ করবেন এবং শিশুকে বয়স অনুযায়ী বিষয়টি বোঝাবেন। অন্য প্রাপ্তবয়স্কের অজান্তে এই অ্যাপ ব্যবহার করবেন না।";textSize=16f});
 // Ids 101 and 102 map to the modes "adult" and "guardian" at the button handler below.
 val g=RadioGroup(c);g.addView(RadioButton(c).apply{id=101;text="আমি প্রাপ্তবয়স্ক; নিজের লোকেশন শেয়ার করছি"});
 g.addView(RadioButton(c).apply{id=102;text="আমি এই শিশুর দায়িত্বশীল অভিভাবক; তার ফোনে সেটআপ করছি"});l.addView(g);val agree=CheckBox(c).apply{text="কী সংগ্রহ ও শেয়ার হবে বুঝেছি এবং সম্মতি দিচ্ছি"};l.addView(agree)
 l.addView(Button(c).apply{text="সম্মতি দিয়ে শেয়ারিং চালু করুন";setOnClickListener{if(!agree.isChecked||g.checkedRadioButtonId !in listOf(101,102))Toast.makeText(c,"ব্যবহারের ধরন বেছে সম্মতি দিন",Toast.LENGTH_LONG).show() else{
 // Checked before any permission prompt and again right before consent is saved.
 if(!PackageAccess.allowed(c)){Toast.makeText(c,"Subscription required",Toast.LENGTH_LONG).show();return@setOnClickListener}
 pendingUser=CommunicationApi.userId(c);pendingMode=if(g.checkedRadioButtonId==101)"adult" else"guardian";requestNextPermission()}}})
 // Clearing pendingUser makes any later permission result stop early in requestNextPermission
 // instead of enabling sharing.
 l.addView(Button(c).apply{text="লোকেশন শেয়ারিং বন্ধ করুন";setOnClickListener{SharingConsent.stop(c);pendingUser="";render()}})
 l.addView(Button(c).apply{text="Privacy ও অ্যাকাউন্ট মুছতে অনুরোধ";setOnClickListener{startActivity(Intent(c,AccountPrivacyActivity::class.java))}})
 l.addView(Button(c).apply{text="ফিরে যান";setOnClickListener{finish()}});setContentView(ScrollView(c).apply{addView(l)})}
 /**
  * Aborts if the signed-in user changed since the button press, so consent is never saved for a
  * different account.
  */
 private fun requestNextPermission(){if(pendingUser.isBlank()||pendingUser!=CommunicationApi.userId(this))return
 // Each missing permission is requested and the method returns. onRequestPermissionsResult calls
 // it again on grant, so the steps run in order: notifications, then location.
 if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),81);return}
 if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION),82);return}
 // Consent is saved before the service starts. If startForegroundService throws, stop() reverts
 // the enabled flag and cancels related work.
 if(PackageAccess.allowed(this)&&SharingConsent.allow(this,pendingUser,pendingMode)){try{startForegroundService(Intent(this,LocationService::class.java));pendingUser="";render()}catch(_:Exception){SharingConsent.stop(this);Toast.makeText(this,"লোকেশন চালু হয়নি। GPS ও অনুমতি পরীক্ষা করুন।",Toast.LENGTH_LONG).show()}}}
 override fun onRequestPermissionsResult(code:Int,permissions:Array<out String>,results:IntArray){super.onRequestPermissionsResult(code,permissions,results);if(code !in listOf(81,82))return
 // Only results[0] is checked, which is fine location for request 82. Granting only coarse
 // location therefore counts as a denial.
 if(results.isNotEmpty()&&results[0]==PackageManager.PERMISSION_GRANTED)requestNextPermission() else{pendingUser="";Toast.makeText(this,"অনুমতি দেওয়া হয়নি; শেয়ারিং চালু করা হয়নি",Toast.LENGTH_LONG).show()}}
}
