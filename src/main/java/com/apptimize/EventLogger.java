/*
 * An AcceptAllMatcher that accepts every Action and Enrollment and only writes enrollment log
 * lines. What it logs depends on the current state of the three trackers passed to create: the
 * FlagEvaluator's any/all match flags, the IdFilter's current match and the EligibilityFilter's
 * current value. It keeps no state of its own, so its output reflects where those trackers stand
 * at the moment accepts is called.
 */
package com.apptimize;

class EventLogger extends AcceptAllMatcher {
    private static final String[] strings;

    private FlagEvaluator flagEvaluator;
    private IdFilter idFilter;
    private EligibilityFilter eligibilityFilter;

    private EventLogger() {

    }

    /** The logger of one walk of the config tree, reading the walk's condition, forced-id and eligibility trackers. */
    static EventLogger create(FlagEvaluator flagEvaluator, IdFilter idFilter, EligibilityFilter eligibilityFilter) {
        final EventLogger logger = new EventLogger();
        logger.flagEvaluator = flagEvaluator;
        logger.idFilter = idFilter;
        logger.eligibilityFilter = eligibilityFilter;
        return logger;
    }

    @Override
    public boolean accepts(Action action) {
        // Logs strings[0] when neither the any-conditions nor the all-conditions matched at the
        // current level.
        if(!flagEvaluator.isAnyMatched() && !flagEvaluator.isAllMatched()) {
            Logger.verboseAlways(LogTags.ENROLLMENT, strings[0]);
        }

        return true;
    }

    @Override
    public boolean accepts(Enrollment enrollment) {
        // The unmatched message names the test and variant; a warning follows if the id filter
        // also matches the current item.
        if(!flagEvaluator.isAnyMatched() && !flagEvaluator.isAllMatched()) {
            Logger.verboseAlways(LogTags.ENROLLMENT, strings[7] + enrollment.getTestName() + strings[3] + enrollment.getVariantName());
            if(idFilter.matchesCurrent()) {
                Logger.warningAlways(LogTags.ENROLLMENT, strings[2]);
            }
        }

        // A forced id is logged with the variant and test names. When EventRecord.fallThrough is
        // unset, the method returns here, before the eligibility line.
        if(idFilter.matchesCurrent()) {
            Logger.verboseAlways(LogTags.ENROLLMENT, strings[1] + enrollment.getVariantName() + strings[4] + enrollment.getTestName());

            if(!EventRecord.fallThrough) {
                return true;
            }
        }
        // The eligibility line is written only when the filter's current value is true; either way
        // the enrollment is accepted.
        if(eligibilityFilter.getCurrent().booleanValue()) {
            Logger.verboseAlways(LogTags.ENROLLMENT, strings[6] + enrollment.getVariantName() + strings[5] + enrollment.getTestName());
        }

        return true;
    }

    static {
        // XOR-decodes the obfuscated string table
        final String[] encoded = {"", "", "", "", "", "", "", ""};
        // The static initializer runs before any accepts call, so strings is filled before it is
        // first indexed.
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] encryptedChars = encoded[index].toCharArray();
            int i = 0;
            while (i < encryptedChars.length) {
                final int cipherByte;
                switch (i % 5) {
                    case 0:
                        cipherByte = 41;
                        break;
                    case 1:
                        cipherByte = 37;
                        break;
                    case 2:
                        cipherByte = 45;
                        break;
                    case 3:
                        cipherByte = 74;
                        break;
                    default:
                        cipherByte = 31;
                        break;
                }
                encryptedChars[i] = (char) (encryptedChars[i] ^ cipherByte);
                i++;
            }
            decoded[index] = new String(encryptedChars).intern();
        }
        strings = decoded;
    }
}
