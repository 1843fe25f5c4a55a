/*
 * Encodes a day's step counts as a comma-separated string of up to 144 ten-minute slots, with -1
 * marking a slot that has no data, and decodes such strings into numbers and totals. buildCountStr
 * finds the 1-based slot for the current local or UTC time, then pads, truncates or updates the
 * stored string so that its final slot holds the new value. The build and fix wrappers only choose
 * the flags passed to it, and fixCountStr returns a full 144-slot string unchanged.
 */
package com.belveria.baselibrary.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class HealthAppsUtil {

    /**
     * 一天的步数以','分割以间隔10分钟为准，如('5:00到5:09'), 共24*6 = 144条数据<br>
     * 1,22,44,55,66,787,888,788, ........,<br>
     * 
     */
    public static final String WALK_COUNT_SEPARATOR = ",";//步数统计分隔符
    
    /**
     * String.split drops trailing empty strings, so a trailing comma adds no slot. Any non-integer
     * entry, including a blank one between two commas, throws NumberFormatException.
     */
    public static List<Integer> getStepCount(String countString){
    	List<Integer> list = new ArrayList<>();
    	if(TextUtils.isEmpty(countString))
    		return list;
    	
    	String[] arrStr = countString.split(",");
		for(String str : arrStr) {
			list.add(Integer.parseInt(str));
		}
		
		return list;
	}
    
    /**
     * The -1 placeholders and any other negative slots are skipped, so "3,-1,4" sums to 7.
     */
    public static int getStepCountSum(String countString){
    	int count = 0;
		List<Integer> list = getStepCount(countString);
		for (int num : list) {
			count += num > 0 ? num : 0;
		}
		return count;
	}
    
    /**
     * 记录步数再原有步数上累加save
     * @param orig
     * @param increment
     * @return
     */
    public static String buildStepCountStr(String orig, int increment, boolean isFormatUTC){
    	// Passes isOfflineSave as false, so the string is aligned to the current time slot.
    	return buildCountStr(orig, increment, false, isFormatUTC);
    }
    
    /**
     * 记录步数再原有步数上累加save
     * @param orig
     * @param increment
     * @param isFormatUTC
     * @return
     */
    public static String buildWalkCountStr(String orig, int increment, boolean isFormatUTC){
    	return buildCountStr(orig, increment, false, isFormatUTC);
    }
    
    /**
     * Any string that does not already hold exactly 144 slots is handled as an offline save and
     * filled out to the day's last slot.
     */
    public static String fixCountStr(String orig, int finalValue, boolean isFormatUTC){
    	
    	if(!TextUtils.isEmpty(orig)){
			String[] arrStr = orig.split(",");
			if(arrStr != null && arrStr.length == 144)
				return orig;
		}
    	
    	return buildCountStr(orig, finalValue, true, isFormatUTC);
    }
    
    public static String buildCountStr(String orig, int finalValue, boolean isOfflineSave, boolean isFormatUTC){
    	
    	//当前时间对应offset(maxlength = 144)
    	Calendar currC = null;
    	if(isFormatUTC)
    		currC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	else
    		currC = Calendar.getInstance();
        // The 1-based slot of the current time: 14:37 gives 14*6 + 37/10 + 1 = 88, and 23:50 to
        // 23:59 is slot 144.
        int offset = currC.get(Calendar.HOUR_OF_DAY) * (60/10) +  (currC.get(Calendar.MINUTE) / 10) + 1;
    	
        //一天离线则插入144条数据
    	if(isOfflineSave){
    		// Offline saves target the day's final slot, so the string is filled out to all 144.
    		offset = 24 * (60/10);
    	}
    	
    	StringBuilder countString = new StringBuilder();
    	if (!TextUtils.isEmpty(orig)) {
    		String[] arrStr = orig.split(",");
    		// For too few slots, it keeps orig, pads with -1 up to offset-1 slots, then falls
    		// through so finalValue, or -1 if it is negative, fills slot offset. For example,
    		// "5,7" with offset 5 becomes "5,7,-1,-1,finalValue,".
    		if(offset > arrStr.length){
   				countString.append(orig);
   				if(!orig.endsWith(","))
   					countString.append(",");
   				
   				for(int i = 0; i < offset - arrStr.length - 1; ++i){
   					countString.append(-1).append(",");
   				}
    		}
    		else if(offset < arrStr.length){
    			
    			// Keeps the first offset-1 entries, then writes finalValue plus the string's last
    			// slot value, with negatives counted as 0, as slot offset. Later slots are
    			// dropped.
    			for(int i = 0; i < offset - 1; ++i){
    				countString.append(arrStr[i]).append(",");
    			}
				//每次累计计算最后一个位置总步数
				int currValue = Integer.parseInt(arrStr[arrStr.length - 1]);
    			int incrValue = finalValue + (currValue > 0 ? currValue : 0);
    			countString.append(incrValue);
    			
    			return countString.toString();
    		}
    		else if(offset == arrStr.length){
    			
    			// Adds finalValue to the last slot, with -1 counted as 0, so a last slot of 40
    			// plus 15 gives 55. Unlike the padding path, the result has no trailing comma.
    			for(int i = 0; i < arrStr.length - 1; ++i){
    				countString.append(arrStr[i]).append(",");
    			}
    			//每次累计计算最后一个位置总步数
				int currValue = Integer.parseInt(arrStr[arrStr.length - 1]);
    			int incrValue = finalValue + (currValue > 0 ? currValue : 0);
    			countString.append(incrValue);
    			
    			return countString.toString();
    		}
		}
        
        //逐步保存任务 or 各个时间断点没有录入数据
       if(finalValue >= 0){
    	   // Reached for an empty orig or after padding. A negative finalValue is stored as -1,
    	   // and a trailing comma is always added.
    	   countString.append(finalValue).append(",");
       }
       else{
    	   countString.append(-1).append(",");
       }
        
		return countString.toString();
    }
    
}
