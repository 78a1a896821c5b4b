/*
 * Compares two id listings and fails the build on any difference: the R.java named second is
 * scanned into a map keyed "type name", then each plain int line of the R.txt named first is
 * looked up there. Every mismatch or absent name is printed, and the exit status is 1 if any was
 * found.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run by the build: every resource id that aapt gave (its R.txt) must be the id that the given
 * R.java holds for that resource. Usage: java CheckIds.java R.txt R.java
 */
public class CheckIds {
	public static void main(String[] args) throws Exception {
		Map<String, Integer> given = new HashMap<String, Integer>();
		String type = null;
		// Only "int name = digits;" lines are kept, filed under the last class seen, so "int save
		// = 16;" inside class id is stored as "id save" with 16.
		Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) = (\\d+);").matcher(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
		while (m.find()) {
			if (m.group(1) != null)
				type = m.group(1);
			else
				given.put(type + " " + m.group(2), Integer.valueOf(m.group(3)));
		}
		int wrong = 0;
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			String[] f = line.split(" ");
			if (!f[0].equals("int") || f[1].equals("styleable"))
				continue;
			Integer id = given.get(f[1] + " " + f[2]);
			// Integer.decode reads the hex form of R.txt, so "int id save 0x10" matches the stored
			// 16; a name R.java lacks gives a null id and counts as wrong.
			if (id == null || id.intValue() != Integer.decode(f[3]).intValue()) {
				System.err.println("aapt gave " + f[1] + "/" + f[2] + " the id " + f[3] + ", R.java " + id);
				wrong++;
			}
		}
		if (wrong > 0)
			System.exit(1);
		System.out.println("CheckIds: aapt's ids match R.java");
	}
}
