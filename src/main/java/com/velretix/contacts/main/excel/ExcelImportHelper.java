/*
 * buildContacts reads each row below headerRow and fills a new RichContactInfo from every
 * non-blank cell whose column has a field code in mapping. Rows that end with no number are
 * dropped. summarize runs the same build and only counts, so its totals match what buildContacts
 * returns for the same input. toPhoneOnlyContact takes one built contact and returns a copy with
 * its first number added to the name.
 */
package com.velretix.contacts.main.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns sheet rows into contacts by the column mapping (ExcelColumnDetector's field codes): every
 * row after the header that holds a number in a phone column becomes one contact.
 */
public class ExcelImportHelper {

    public static class ImportSummary {
        /**
         * Sums each contact's numbers after the per-row de-duplication done in buildContacts.
         */
        public int contactCount;
        public int numberCount;
    }

    public static ImportSummary summarize(List<List<String>> rows, int headerRow, int[] mapping) {
        ImportSummary summary = new ImportSummary();
        for (RichContactInfo contact : buildContacts(rows, headerRow, mapping)) {
            summary.contactCount++;
            summary.numberCount += contact.getPhoneNumbers().size();
        }
        return summary;
    }

    public static List<RichContactInfo> buildContacts(List<List<String>> rows, int headerRow, int[] mapping) {
        List<RichContactInfo> contacts = new ArrayList<>();
        // Rows at or above headerRow are never read, and a headerRow at or past the last row gives
        // an empty list.
        for (int r = headerRow + 1; r < rows.size(); r++) {
            List<String> cells = rows.get(r);
            RichContactInfo contact = new RichContactInfo();
            // Cells past the end of mapping are ignored, and a short row simply leaves later
            // fields unset.
            for (int c = 0; c < mapping.length && c < cells.size(); c++) {
                String value = cells.get(c);
                // Blank cells are skipped so an empty column cannot overwrite a value read from an
                // earlier one.
                if (value == null || value.trim().isEmpty()) continue;
                value = value.trim();
                switch (mapping[c]) {
                    // The first mapped name column with text wins. Company, title and the other
                    // single-value fields take the last non-blank column, while phones, emails and
                    // websites accumulate.
                    case ExcelColumnDetector.FIELD_NAME: if (contact.getName().isEmpty()) contact.setName(value); break;
                    case ExcelColumnDetector.FIELD_PHONE:
                        // One cell may hold several numbers, and a number already on this contact
                        // from another cell is not added again.
                        for (String phone : ExcelColumnDetector.extractPhones(value)) {
                            if (!contact.getPhoneNumbers().contains(phone)) contact.addPhoneNumber(phone);
                        }
                        break;
                    case ExcelColumnDetector.FIELD_COMPANY: contact.setCompany(value); break;
                    case ExcelColumnDetector.FIELD_TITLE: contact.setJobTitle(value); break;
                    case ExcelColumnDetector.FIELD_ADDRESS: contact.setAddress(value); break;
                    case ExcelColumnDetector.FIELD_REMARK: contact.setRemarks(value); break;
                    case ExcelColumnDetector.FIELD_BIRTHDAY: contact.setBirthday(value); break;
                    case ExcelColumnDetector.FIELD_GROUP: contact.setGroup(value); break;
                    case ExcelColumnDetector.FIELD_EMAIL: contact.getEmails().addAll(ExcelColumnDetector.extractEmails(value)); break;
                    case ExcelColumnDetector.FIELD_DEPARTMENT: contact.setDepartment(value); break;
                    case ExcelColumnDetector.FIELD_WEBSITE: contact.getWebsites().addAll(ExcelColumnDetector.splitValues(value)); break;
                    case ExcelColumnDetector.FIELD_NICKNAME: contact.setNickname(value); break;
                    default: break;
                }
            }
            // A row with no number yields no contact, even when it has a name.
            if (!contact.getPhoneNumbers().isEmpty()) contacts.add(contact);
        }
        return contacts;
    }

    /**
     * A copy whose name carries the first number ("张三-13800000000", or the number alone when the
     * row has no name), for the suffix choice 「电话」.
     */
    public static RichContactInfo toPhoneOnlyContact(RichContactInfo source) {
        RichContactInfo copy = new RichContactInfo();
        // Needs at least one number, which every contact from buildContacts has.
        String phone = source.getPhoneNumbers().get(0);
        copy.setName(source.getName().isEmpty() ? phone : source.getName() + "-" + phone);
        // Phones go into a new list, so adding numbers to the copy leaves the source's list alone.
        copy.setPhoneNumbers(new ArrayList<>(source.getPhoneNumbers()));
        copy.setCompany(source.getCompany());
        copy.setJobTitle(source.getJobTitle());
        copy.setAddress(source.getAddress());
        copy.setRemarks(source.getRemarks());
        copy.setBirthday(source.getBirthday());
        copy.setGroup(source.getGroup());
        copy.setEmails(source.getEmails());
        copy.setWebsites(source.getWebsites());
        copy.setNickname(source.getNickname());
        copy.setDepartment(source.getDepartment());
        return copy;
    }
}
