package com.Health.WeighIn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilitaires générique de manipulation des dates
 *
 * Il y a deux format :
 * - regional : la date telle que affichée/saisie par l'utilisateur (DDMMYYYY ou bien MMDDYYYY)
 * - iso : la date telle que stockée dans la base de données (YYYY-MM-DD).
 */
public class DateUtils {
    /**
     * Formate une date en date ISO (YYYY-MM-DD)
     *
     * @param date
     * @return
     */
    public static String formatIsoDate(Date date) {
        // Year is not zero-padded; month and day are. 5 Jan 2011 gives "2011-01-05".
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer day = cal.get(Calendar.DAY_OF_MONTH);

        // The year is spliced into the format pattern, leaving "-%02d" as the only placeholder,
        // which takes day.
        return String.format(String.valueOf(year) + "-" + String.format("%02d", month) + "-%02d", day);
    }

    /**
     * Convertit une date régionale (DD/MM/YYYY ou DD/MM/YY) en date ISO (YYYY-MM-DD)
     *
     * @param displayDate
     * @return
     */
    public static String displayToIsoDate(String displayDate) {
        try {
            SimpleDateFormat displayDateFormat;
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Length 10 means a four-digit year; any other length is read with a two-digit year.
            if (displayDate.length() == 10) {
                displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                displayDateFormat = new SimpleDateFormat("dd/MM/yy");
            }

            // SimpleDateFormat is lenient by default, so "32/01/2011" becomes "2011-02-01";
            // "15/01/2011" gives "2011-01-15".
            return isoDateFormat.format(displayDateFormat.parse(displayDate));

        } catch (Exception e) {
            // On any parse failure the input comes back unchanged, so callers may get a non-ISO
            // string; null comes back as null.
            return displayDate;
        }
    }

    /**
     * Number of days since a given date
     *
     * @param date
     * @return
     */
    public static int daysSinceDate(String date) {
        int days = 0;

        try {
            Date curDate = new Date();

            SimpleDateFormat sdf;
            if ((date.length() == 10)) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            }
            else {
                sdf = new SimpleDateFormat("yy-MM-dd");
            }
            // Parsed at local midnight, so a date of today gives 0.
            Date pastDate = sdf.parse(date);

            // Whole days only; the remainder is truncated, and future dates give negative values.
            long diff = curDate.getTime() - pastDate.getTime();

            // Difference with seconds as unit
            long days_diff = diff / 1000;

            // Difference with days as unit
            days = (int) (days_diff / (24 * 60 * 60));

        } catch (Exception er) {
            // Parse failure also gives 0, the same as today.
            return 0;
        }

        return days;
    }

    /**
     * Ajoute un nombre donné de jours à une date
     *
     * @param date
     * @param num
     * @return
     */
    public static Date addDays(Date date, int num) {
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(date);

        Calendar nextDate = Calendar.getInstance();
        // clear() drops the time of day, so the result is at local midnight.
        nextDate.clear();
        // Calendar is lenient, so days past month end roll over: 30 Jan + 3 gives 2 Feb; a
        // negative num goes back.
        nextDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DAY_OF_MONTH) + num);

        return nextDate.getTime();
    }

    /**
     * Ajoute un nombre donné de mois à une date
     *
     * @param date
     * @param num
     * @return
     */
    public static Date addMonths(Date date, int num) {
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(date);

        Calendar nextDate = Calendar.getInstance();
        nextDate.clear();
        // Month overflow rolls into later years, and a day past the target month's end rolls over:
        // 31 Jan + 1 month gives 3 Mar in a non-leap year.
        nextDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH) + num, curDate.get(Calendar.DAY_OF_MONTH));

        return nextDate.getTime();
    }

    /**
     * Donne le jour de la semaine (de 0 à 6)
     *
     * @param date
     * @return
     */
    public static int getDayOfWeek(Date date) {
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(date);

        return curDate.get(Calendar.DAY_OF_WEEK) - 1;  // 1 représente le dimanche jusqu'à 7 samedi. On souhaite que dimanche soit 0.
    }

    /**
     * Donne le numéro de la semaine dans l'année
     *
     * @param date
     * @return
     */
    public static int getWeekOfYear(Date date) {
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(date);

        // Week numbering follows the default locale's first day of week and minimal days in the
        // first week.
        return curDate.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     *
     * Retourne une Date créée à partir d'une chaine texte date. Retourne null si erreur.
     *
     * @param date
     * @param format
     * @return Date
     */
    public static Date parseDate(String date, String format) {
        SimpleDateFormat isoFormat = new SimpleDateFormat(format);

        try {
            return isoFormat.parse(date);
        }
        catch (Exception ex) {
            // Ne fait rien
        }

        // null on any parse failure; callers must check.
        return null;
    }

    /**
     * Retourne une date de la semaine, à partir d'un numéro de semaine dans l'année et d'une année
     *
     * @param week
     * @param year
     * @return
     */
    public static String weekToDateString(int week, int year) {
        Calendar curDate = Calendar.getInstance();
        curDate.clear();

        // DAY_OF_WEEK is left unset, so the day picked within the week follows the default
        // locale's week settings.
        curDate.set(Calendar.WEEK_OF_YEAR, week);
        curDate.set(Calendar.YEAR, year);

        // Formate la date
        Integer yearInt = curDate.get(Calendar.YEAR);
        Integer month = curDate.get(Calendar.MONTH) + 1;
        Integer day = curDate.get(Calendar.DAY_OF_MONTH);

        // Output is always day-first dd/MM/yyyy.
        return String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + String.valueOf(yearInt);
    }

    /**
     * Vérifie si la seconde date est égale ou postérieure à la première
     *
     * @param newDate
     * @param oldDate
     * @param rFormat
     */
    public static boolean isDateAfter(String newDate, String oldDate, boolean rFormat) {
        boolean result = false;

        try {
            SimpleDateFormat sdf1;
            SimpleDateFormat sdf2;

            // Création des formats de date
            if (!rFormat) {
                // rFormat false reads day-first regional dates, true reads ISO dates; each
                // string's own length picks its year width.
                if ((newDate.length() == 10)) {
                    sdf1 = new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    sdf1 = new SimpleDateFormat("dd/MM/yy");
                }

                if ((oldDate.length() == 10)) {
                    sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    sdf2 = new SimpleDateFormat("dd/MM/yy");
                }
            } else {
                if ((newDate.length() == 10)) {
                    sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                } else {
                    sdf1 = new SimpleDateFormat("yy-MM-dd");
                }

                if ((oldDate.length() == 10)) {
                    sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                } else {
                    sdf2 = new SimpleDateFormat("yy-MM-dd");
                }
            }

            // Création des dates et leur comparaison
            Date pastDate = sdf1.parse(newDate);
            Date curDate = sdf2.parse(oldDate);

            // True when oldDate is on or after newDate, that is, the second argument is not
            // earlier than the first.
            if (curDate.equals(pastDate) || curDate.after(pastDate)) {
                return true;
            }
        } catch (Exception er) {
            // Any parse failure, including null input, yields false.
            result = false;
        }

        return result;
    }

    /**
     * Retourne l'abréviation du mois, exemple: Jul pour juillet
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static String getMonthAbbreviation(String date) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date displayDate = isoFormat.parse(date);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

        // "MMM" follows the default locale and may be longer or dotted; French "juil." is cut to
        // "jui".
        if (monthFormat.format(displayDate).length() > 3) {
            return String.copyValueOf(monthFormat.format(displayDate).toCharArray(), 0, 3);
        } else {
            return monthFormat.format(displayDate);
        }
    }

    /**
     * Retourne le jour du mois à partir d'une date
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static String getDayOfMonth(String date) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date displayDate = isoFormat.parse(date);
        // "dd" keeps the leading zero: "2011-01-05" gives "05".
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd");

        return dayFormat.format(displayDate);
    }

    /**
     * Extrait l'année à partir de la date
     *
     * @param date
     * @return
     * @throws ParseException
     */
    public static String getYear(String date) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date displayDate = isoFormat.parse(date);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

        return yearFormat.format(displayDate);
    }

    /**
     * Retourne un String qui correspond à la date en paramètre
     * Exemple : 15/01/2011
     *
     * @param date
     * @param regional
     * @return
     */
    public static String formatRegionalDate(Date date, int regional) {
        SimpleDateFormat sdf;

        // 0 selects day-first; any other value selects month-first.
        if (regional == 0)
            sdf = new SimpleDateFormat("dd/MM/yyyy");
        else
            sdf = new SimpleDateFormat("MM/dd/yyyy");

        return (sdf.format(date));
    }

    /**
     * Month and year as "MM/yyyy", e.g. 1 and 2011 give "01/2011".
     */
    public static String formatRegionalDate(int month, int year) {
        return String.format("%02d/%d", month, year);
    }

    /**
     * Retourne un String qui correspond à la date en paramètre
     * Exemple : 15/01/2011
     *
     * @param date
     * @return
     */
    public static String formatDisplayDate(Date date) {
        // Always day-first, whatever regional setting is in use. Year is not zero-padded.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer day = cal.get(Calendar.DAY_OF_MONTH);

        String monthString = String.format("%02d", month);
        String dayString = String.format("%02d", day);

        return dayString + "/" + monthString + "/" + String.valueOf(year);
    }

    /**
     * Donne la partie année d'une date régionale
     *
     * @param dateText
     * @return
     */
    public static int parseYearPart(String dateText) {
        String yearString = "";
        int year;

        // Reads by position: characters 6-9 of "dd/MM/yyyy", otherwise 6-7 prefixed with "20", so
        // "15/01/11" gives 2011. Shorter strings or non-digits throw.
        if (dateText.length() == 10) {
            for (int i = 6; i < 10; i++) {
                String yearTmp = String.format("%c", dateText.charAt(i));
                yearString += yearTmp;
            }
            year = Integer.parseInt(yearString);
        }
        else {
            for (int i = 6; i < 8; i++) {
                String yearTmp = String.format("%c", dateText.charAt(i));
                yearString += yearTmp;
            }

            yearString = "20" + yearString;

            year = Integer.parseInt(yearString);
        }

        return year;
    }

    /**
     * Parse la partie mois (de 01 à 12) de la date
     *
     * @param dateText
     * @param rFrequence
     * @param dateFormat
     * @return
     */
    public static int parseMonthPart(String dateText, boolean rFrequence, int dateFormat) {
        String monthString = "";
        int month;

        // Cas particulier à cause de la fréquence
        if (dateFormat != 0 && !rFrequence) {
            // Month is read first only for month-first format (dateFormat not 0) without
            // rFrequence; otherwise from characters 3-4. "15/03/2011" with format 0 gives 3.
            for (int i = 0; i < 2; i++) {
                String monthTmp = String.format("%c", dateText.charAt(i));

                // A leading zero is dropped before parsing, so "00" gives 0.
                if (i == 0 && monthTmp.equals("0")) {
                } else {
                    monthString += monthTmp;
                }
            }
            month = Integer.parseInt(monthString);

        } else {
            for (int i = 3; i < 5; i++) {
                String monthTmp = String.format("%c", dateText.charAt(i));

                if (i == 3 && monthTmp.equals("0")) {
                } else {
                    monthString += monthTmp;
                }
            }
            month = Integer.parseInt(monthString);
        }

        return month;
    }

    /**
     * Parse la partie jour (de 1 à 31) de la date
     *
     * @param dateText
     * @param rFrequence
     * @param dateFormat
     * @return
     */
    public static int parseDayPart(String dateText, boolean rFrequence, int dateFormat) {
        String dayString = "";
        int day;

        // Cas particulier à cause de la fréquence
        if (dateFormat == 0 || rFrequence) {
            // Exact complement of the month test, so day and month are always read from opposite
            // slots for the same arguments.
            for (int i = 0; i < 2; i++) {
                String dayTmp = String.format("%c", dateText.charAt(i));

                if (i == 0 && dayTmp.equals("0")) {
                } else {
                    dayString += dayTmp;
                }
            }

            day = Integer.parseInt(dayString);

        } else {
            for (int i = 3; i < 5; i++) {
                String dayTmp = String.format("%c", dateText.charAt(i));

                if (i == 3 && dayTmp.equals("0")) {
                } else {
                    dayString += dayTmp;
                }
            }

            day = Integer.parseInt(dayString);
        }

        return day;
    }

    /**
     * Converts an ISO date (YYYY-MM-DD) to a short version for displaying
     *
     * @param dateText
     * @return
     * @throws ParseException
     */
    public static String isoToShortDisplay(String dateText) throws ParseException {
        // null or empty gives ""; anything else must be ISO or a ParseException is thrown.
        // "2011-01-15" gives "15/01/11".
        if ((dateText != null) && (dateText.length() != 0)) {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yy");

            // Convert Text To Date
            Date date = isoFormat.parse(dateText);

            // Convert to a dispay format
            return displayFormat.format(date);
        } else {
            return "";
        }
    }
}
