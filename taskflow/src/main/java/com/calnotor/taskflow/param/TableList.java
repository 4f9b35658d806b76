/*
 * Collects string rows, the first being the header, and prints them to standard output as a
 * pipe-separated table. Each column is padded to line up, and wide characters count as two cells.
 */
package com.calnotor.taskflow.param;

import java.util.ArrayList;
import java.util.List;

/**
 * 在控制台输出对齐的文本表格
 */
public class TableList {
    List<String[]> rows = new ArrayList<String[]>();

    public TableList(String... headers) {
        rows.add(headers);
    }

    public void addRow(String... cols) {
        rows.add(cols);
    }

    public void print() {
        // The column count comes from the header. A data row longer than the header throws
        // ArrayIndexOutOfBoundsException; a shorter row simply prints fewer cells.
        int[] widths = new int[rows.get(0).length];
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                widths[i] = Math.max(widths[i], width(row[i]));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                String col = row[i] == null ? "" : row[i];
                // Padding is the column width minus this cell's width, plus one. With width 4, the
                // cell "ab" gets 3 spaces: "| ab   ".
                sb.append("| ").append(col).append(" ".repeat(widths[i] - width(col) + 1));
            }
            sb.append("|\n");
        }
        System.out.print(sb);
    }

    //中文等全角字符占两格
    private int width(String s) {
        int w = 0;
        for (char c : (s == null ? "" : s).toCharArray()) {
            // Any char above 0x1100 counts two, so "中文a" measures 5.
            w += c > 0x1100 ? 2 : 1;
        }
        return w;
    }
}
