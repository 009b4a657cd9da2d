/*
 * Builds a response action for downloading a CSV file: the file name is set fluently, then build
 * wraps a closure that prints the rows into the response writer when the action runs.
 */
package jetbrains.charisma.maintenance;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import webr.framework.runtime.response.ResponseAction;

/**
 * The answer that downloads a CSV file: its name, and the rows the writer closure prints.
 */
public class CsvResponseBuilder {
  private String fileName = "export.csv";

  public CsvResponseBuilder fileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public ResponseAction build(final _FunctionTypes._void_P1_E0<PrintWriter> writer) {
    // Removing quotes keeps the name from closing the quoted filename in Content-Disposition
    // early, e.g. a"b.csv becomes ab.csv.
    final String name = fileName.replace("\"", "");
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.setContentType("text/csv;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
        PrintWriter pw = response.getWriter();
        writer.invoke(pw);
        // Flushes the rows the closure buffered.
        pw.flush();
      }
    };
  }
}
