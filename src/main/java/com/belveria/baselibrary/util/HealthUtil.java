/*
 * Health figures from profile data: an age from a birthdate string, a birthdate estimated from an
 * age, and body-mass index with a one-decimal rounding helper. Dates are parsed and formatted
 * through DateFormatUtil.df, and BMI goes through DateFormatUtil.nf, so those formats set the
 * accepted input and the output.
 */
package com.belveria.baselibrary.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class HealthUtil {

	public static int getAgeNumByBirthdate(String birthdate){
		int age = 0;
		if(birthdate == null)
			return age;
		
		try{
			Date birthday = DateFormatUtil.df.parse(birthdate);
			Calendar now = Calendar.getInstance();
			int nowYear = now.get(Calendar.YEAR);
			int nowMonth = now.get(Calendar.MONTH);
			int nowDay = now.get(Calendar.DAY_OF_MONTH);
			// The same Calendar is reused for the birthdate once today's fields have been saved.
			now.setTimeInMillis(birthday.getTime());
			int yearofbirth = now.get(Calendar.YEAR);
			int monthofbirth = now.get(Calendar.MONTH);
			int dayofbirth = now.get(Calendar.DAY_OF_MONTH);
			// Subtracts one while this year's birthday is still ahead: a birthday on month 6 day
			// 15, checked on month 6 day 14, gives one less than the year difference. A future
			// birthdate clamps to 0, and an unparseable string returns 0.
			age = nowYear - yearofbirth;
			// Compares month and day of month, so leap years do not shift the birthday.
			if(monthofbirth > nowMonth || (monthofbirth == nowMonth && dayofbirth > nowDay))
				age--;
				
			if(age < 0)
				age = 0;
		}
		catch(ParseException ex){
		}
		
		return age;
	}
	
	/**
	 * Takes today's date minus age years, keeping today's month and day unless srcBirthday
	 * supplies them.
	 */
	public static String reckonBirthdateByAge(int age, Date srcBirthday){
		Calendar now = Calendar.getInstance();
		if(srcBirthday != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(srcBirthday.getTime());
			now.set(Calendar.MONTH, c.get(Calendar.MONTH));
			now.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		}
		
		now.add(Calendar.YEAR, -1 * age);
		return DateFormatUtil.df.format(now.getTime());
	}
	
	public static float calculateBMI(int height, float weight){
		float bmi = 0.0f;
		if(height > 0){
			float heightm = (float)(height) / 100;
			// Height is divided by 100 before squaring, so 170 and 65 give 65 / (1.7 × 1.7) ≈
			// 22.49, which is then formatted with nf and parsed back. A non-positive height
			// returns 0.
			bmi = Float.valueOf(DateFormatUtil.nf.format(weight / (heightm * heightm)));
		}
		return bmi;
	}
	
	public static float getFloatOneDemi(float f){
		// Rounds to one decimal: 22.46 becomes 224.6, then 225, then 22.5.
		float bmi = (float) (Math.round(f * 10) / 10f);
		return bmi;
	}
}
