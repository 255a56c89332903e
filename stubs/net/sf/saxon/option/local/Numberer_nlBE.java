// Stand-in for the library's optional localized numberer for Belgian Dutch (net.sf.saxon.option.local),
// which no registry serves. Belgian Dutch writes numbers, months and days as Dutch does.
package net.sf.saxon.option.local;

public class Numberer_nlBE extends Numberer_nl {
}
