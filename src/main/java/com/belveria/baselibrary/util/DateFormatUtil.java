package com.belveria.baselibrary.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared formatters: df for dates "yyyy-MM-dd" (birthdates), nf for numbers with two decimals and
 * a '.' separator, so its text can be read back by Float.valueOf (22.4913 gives "22.49").
 */
public class DateFormatUtil {

    public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final NumberFormat nf = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
}
