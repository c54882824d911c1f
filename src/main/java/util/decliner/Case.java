/*
 * The grammatical cases a name can be declined into.
 */
package util.decliner;

public enum Case {
	Genitive(com.github.aleksandy.petrovich.Case.GENITIVE);

	final com.github.aleksandy.petrovich.Case petrovichCase;

	Case(com.github.aleksandy.petrovich.Case petrovichCase) {
		this.petrovichCase = petrovichCase;
	}
}
