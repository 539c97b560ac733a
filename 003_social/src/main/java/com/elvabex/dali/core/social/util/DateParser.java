/*
 * Turns a timestamp string into a Date by normalising it and handing it to the lexical parser of
 * XMLGregorianCalendar.
 */
package com.elvabex.dali.core.social.util;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Parses the RFC 3339 timestamps the networks send, such as 2012-05-01T10:00:00.000Z or
 * 2012-05-01T12:00:00+02:00.
 */
public class DateParser {

    public static Date parseDate(String date) {
        try {
            // Trims, uppercases and replaces spaces with T, so "2012-05-01 10:00:00z" parses like
            // 2012-05-01T10:00:00Z. A null date throws NullPointerException.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(date.trim().toUpperCase().replace(' ', 'T'))
                    .toGregorianCalendar().getTime();
        } catch (DatatypeConfigurationException ex) {
            // Reached only when no DatatypeFactory can be created, a problem with the environment
            // rather than with the input.
            throw new IllegalStateException(ex);
        }
    }
}
