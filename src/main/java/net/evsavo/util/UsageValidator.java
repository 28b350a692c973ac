/*
 * Command-line check of usage records saved in offline mode. It reads an XML UsageList via JAXB,
 * recomputes each record's hash with UsageHash, and prints a summary of intact and flagged pages.
 * Exactly one argument, the file path, is expected. A wrong argument count or an unmarshalling
 * error prints a message to standard error and returns without a summary.
 */
package net.evsavo.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import net.evsavo.util.usage.UsageList;
import net.evsavo.util.usage.UsageRequest;

// CLI tool to validate the hashes of the usages saved in offline mode
public class UsageValidator {
    public static void validateUsageFile(String[] args) {
        if (args.length != 1) {
            System.err.println("Please provide the path to the XML file containing offline usages.");
            return;
        }

        String usageFile = args[0];

        UsageList usages;
        try {
            usages = readUsages(usageFile);
        } catch (JAXBException e) {
            System.err.println("Error converting file to object: " + e.getMessage());
            return;
        }

        int numTamperedWith = 0;
        int totalPages = 0;
        int totalTamperedPages = 0;
        Set<String> uniqueHashes = new HashSet<>();
        for (UsageRequest usage : usages.getUsages()) {
            String hash = UsageHash.computeHash(usage);

            // A record whose recomputed hash is already among the hashes recorded for earlier
            // records is counted as tampered and skips the mismatch test, so its pages are counted
            // once.
            if (uniqueHashes.contains(hash)) {
                System.out.printf("* Duplicate hash found: %s. Entry most likely tampered with.\n", hash);
                numTamperedWith++;
                totalTamperedPages += usage.getNumPages();
                continue;
            } else {
                uniqueHashes.add(usage.getHash());
            }

            // A record passes only if the recomputed hash equals its stored one; for example,
            // records of 3 and 5 pages that pass and one of 2 pages that fails give 8 untampered
            // and 2 tampered pages.
            if (!hash.equals(usage.getHash())) {
                System.out.printf("* Hash mismatch for usage: [Hash: %s; NumPages: %s;]\n", usage.getHash(), usage.getNumPages());
                numTamperedWith++;
                totalTamperedPages += usage.getNumPages();
            } else {
                totalPages += usage.getNumPages();
            }
        }

        System.out.println("\n=============================================================");
        if (numTamperedWith == 0) {
            System.out.println("Validation Complete.\nNo tampering detected\nTotal pages: " + totalPages);
        } else {
            System.out.printf("Validation Complete.\n* %d usage entries were tampered with\n* Total Pages untampered: %d\n* Total Pages tampered with: %d\n",
                    numTamperedWith, totalPages, totalTamperedPages);
        }
        System.out.println("=============================================================");
    }

    private static UsageList readUsages(String usageFile) throws JAXBException {
        File xmlFile = new File(usageFile);

        JAXBContext jaxbContext = JAXBContext.newInstance(UsageList.class);

        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        return (UsageList) unmarshaller.unmarshal(xmlFile);
    }
}
