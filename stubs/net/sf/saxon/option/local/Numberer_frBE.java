// Stand-in for the library's optional localized numberer for Belgian French (net.sf.saxon.option.local),
// which no registry serves: as French, but with septante (70) and nonante (90).
package net.sf.saxon.option.local;

public class Numberer_frBE extends Numberer_fr {

    public Numberer_frBE() {
        super("septante", "nonante");
    }
}
