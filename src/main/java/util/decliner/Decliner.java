/*
 * Declines Russian full names ("Фамилия Имя Отчество") with the Petrovich rules.
 */
package util.decliner;

import com.github.aleksandy.petrovich.Gender;
import com.github.aleksandy.petrovich.Petrovich;

public final class Decliner {

	private static final Petrovich PETROVICH = new Petrovich();

	private Decliner() {
	}

	/**
	 * The gender comes from the patronymic. A name that is not three words, or that the rules
	 * cannot decline, gives "".
	 */
	public static String declineFullName(String fullName, Case nameCase) {
		String[] parts = fullName.trim().split("\\s+");
		if (parts.length != 3)
			return "";
		try {
			Petrovich.Names names = PETROVICH.inflectTo(
					new Petrovich.Names(parts[0], parts[1], parts[2], Gender.detect(parts[2])), nameCase.petrovichCase);
			return names.lastName + " " + names.firstName + " " + names.middleName;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
