/*
 * Converts between java.util.Date and java.time values in a given zone, and turns several kinds of
 * object into an OffsetDateTime. For strings, toOffsetDateTime builds a formatter pattern that
 * matches the input's fraction width and reuses it through a shared cache. It first tries a parse
 * that needs an offset, then falls back to a local time read in UTC.
 */
package net.evsavo.util.datetime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class DateTimeConverter {


    /**
     * Shared across threads; keyed by the generated pattern, so each fraction width is built only
     * once.
     */
    private static Map<String,DateTimeFormatter>formatterCache=new ConcurrentHashMap<>();


    public static LocalDateTime toLocalDateTime(Date date, ZoneId zone) {
        return date.toInstant().atZone(zone).toLocalDateTime();
    }

    public static LocalDate toLocalDate(Date date, ZoneId zone) {
        return date.toInstant().atZone(zone).toLocalDate();
    }

    /**
     * Going through the local time gives the same instant as atZone, except in an overlap, where
     * ZonedDateTime.of picks the earlier offset.
     */
    public static ZonedDateTime toZonedDateTime(Date date, ZoneId zone) {
        LocalDateTime ldt = date.toInstant().atZone(zone).toLocalDateTime();
        return ZonedDateTime.of(ldt, zone);
    }

    public static ZonedDateTime createZonedDateTime(int year, int month, int dayOfMonth, int hour, int minute, int second, ZoneId zone) {
        LocalDateTime ldt = LocalDateTime.of(year, month, dayOfMonth, hour, minute, second);
        return ZonedDateTime.of(ldt, zone);
    }

    public static Date toDate(LocalDateTime ldt, ZoneId zone) {

        // A local time inside a daylight-saving gap is moved forward by the length of the gap
        // before the instant is taken.
        return Date.from(ldt.atZone(zone).toInstant());
    }

    public static Date toDateFromLocalDate(LocalDate ldt, ZoneId zone) {

        // The Date is midnight at the start of that day in the given zone.
        return Date.from(ldt.atStartOfDay().atZone(zone).toInstant());
    }

    public static Date toDateFromZoned(ZonedDateTime zdt) {

        return Date.from(zdt.toInstant());
    }


    public static OffsetDateTime toOffsetDateTime(Object datetime){
        if(datetime==null){
            return null;
        } else if(datetime instanceof OffsetDateTime){
            return (OffsetDateTime)datetime;
        } else if(datetime instanceof EvsavoDateTime){
            EvsavoDateTime wdt = (EvsavoDateTime)datetime;
            return wdt.getOffsetDateTime();
        } else if(datetime instanceof TemporalAccessor){
            TemporalAccessor accessor = (TemporalAccessor)datetime;
            return OffsetDateTime.from(accessor);
        } else if(datetime instanceof String){
            String strDatetime = (String)datetime;
            // first, parse to determine the format
            StringBuilder format = new StringBuilder("yyyy-MM-dd['T'[HH:mm:ss]");
            // Only the digits right after the first '.' count, so 2021-03-07T14:05:00.5 yields the
            // pattern yyyy-MM-dd['T'[HH:mm:ss][.S]][z][x].
            int indexFrac = strDatetime.indexOf('.');
            if(indexFrac>=0){
                // have fraction - append fraction to format
                format.append("[.");
                int index = indexFrac+1;
                while(index < strDatetime.length() && Character.isDigit(strDatetime.charAt(index))){
                    format.append("S");
                    index++;
                }
                format.append("]");
            }
            format.append("][z][x]");
            String strFormat = format.toString();

            DateTimeFormatter formatter = formatterCache.get(strFormat);
            // The get and the put are separate steps, so two threads may build the same pattern at
            // once; either formatter then serves.
            if(formatter==null){
                formatter = DateTimeFormatter.ofPattern(strFormat);
                formatterCache.put(strFormat, formatter);
            }
            try {
                return OffsetDateTime.parse(strDatetime, formatter);
            } catch(Exception e){
                // Input with no zone or offset, like the example above, lands here and is read as
                // 14:05:00.5 in UTC. A date-only string fails both parses because LocalDateTime
                // needs a time.
                try {
                    LocalDateTime ldt = LocalDateTime.parse(strDatetime, formatter);
                    return OffsetDateTime.of(ldt, ZoneOffset.UTC);
                } catch(Exception ex){
                    throw new IllegalArgumentException("Cannot parse string " + strDatetime, ex);
                }
            }
        }
        // Reached for a non-null object of any other type.
        throw new IllegalArgumentException("Cannot convert object of type " + datetime.getClass().getName() + " to OffsetDateTime");
    }



}
