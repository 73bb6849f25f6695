/*
 * Bean that carries what one REDACT cfpdfparam asks for: areas, words with their matching criteria
 * and case flag, and a pages string. There are no checks or defaults, so each getter returns what
 * its setter last stored: null for the references not yet set, false for ignorecase and 0 for
 * posCoordinate.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.services.redaction.impl.WordMatchingCriteria;

import java.util.List;

/**
 * What one cfpdfparam under REDACT asks to redact: areas, words and the pages they apply to.
 */
public class PDFParamInfo {
  private int[][] coordinate;
  private String pages;
  /**
   * A raw List, so the type of its elements is not checked here; whoever reads it must cast.
   */
  private List wordstoredact;
  private WordMatchingCriteria matchingCriteria;
  private boolean ignorecase;
  private int posCoordinate;

  public int[][] getCoordinate() {
    return coordinate;
  }

  public void setCoordinate(int[][] coordinate) {
    this.coordinate = coordinate;
  }

  public String getPages() {
    return pages;
  }

  public void setPages(String pages) {
    this.pages = pages;
  }

  public List getWordstoredact() {
    return wordstoredact;
  }

  public void setWordstoredact(List wordstoredact) {
    this.wordstoredact = wordstoredact;
  }

  public WordMatchingCriteria getMatchingCriteria() {
    return matchingCriteria;
  }

  public void setMatchingCriteria(WordMatchingCriteria matchingCriteria) {
    this.matchingCriteria = matchingCriteria;
  }

  public boolean isIgnorecase() {
    return ignorecase;
  }

  public void setIgnorecase(boolean ignorecase) {
    this.ignorecase = ignorecase;
  }

  public int getPosCoordinate() {
    return posCoordinate;
  }

  public void setPosCoordinate(int posCoordinate) {
    this.posCoordinate = posCoordinate;
  }
}
