/*
 * Builds console loggers that print each record on one line: timestamp, level, a tag or the
 * calling class and method, then the message.
 */
package com.jalravia.comms.singlesocket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Console logger factory with a compact one-line format.
 * 
 */
public class SscLogger {

    static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Read each time a record is formatted, so switching it also affects loggers already created.
     */
    public static boolean debug = false;

    public static Logger getLogger(Class<?> classinfo) {
        String name = classinfo.getSimpleName();

        Logger logger = Logger.getLogger(name);
        // Without this, the root logger's default console handler would print each record a second
        // time in its own format.
        logger.setUseParentHandlers(false);
        ConsoleHandler conHdlr = new ConsoleHandler();
        conHdlr.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                Date date = new Date(record.getMillis());
                String debugInfo = "SSC ";
                if (debug) {
                    // With debug on, a record logged from com.x.Foo.bar shows as Foo(bar) instead
                    // of the SSC tag.
                    debugInfo = strip(record.getSourceClassName()) + "("
                            + record.getSourceMethodName() + ") ";
                }
                return dateFormat.format(date) + " " + record.getLevel() + " " + debugInfo
                        + record.getMessage() + "\n";
            }
        });
        logger.addHandler(conHdlr);
        return logger;
    }

    /**
     * @param name
     *            a fully qualified class name
     * @return the name without its package
     */
    public static String strip(String name) {
        // With no dot, lastIndexOf gives -1 and the name comes back unchanged; "a.b.C" becomes
        // "C".
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            name = name.substring(index + 1);
        }
        return name;
    }
}
