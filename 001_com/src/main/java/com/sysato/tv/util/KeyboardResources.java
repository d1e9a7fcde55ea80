/*
 * Holds the lookup tables for an on-screen keyboard as parallel arrays. symbols lists 39 labels
 * for the symbol page, and symbolIcons and symbolSelectedIcons give the normal and selected
 * drawable for the label at the same index. keyIcons and keySelectedIcons likewise hold 41 normal
 * and selected drawables for the number and letter page. That page runs num_change, the ten digits
 * and sign_change, then q to p, a to l, delete, z to v, alphabet_blank, b to m and connect. An
 * entry added to one array must go into its partners at the same position, or the labels and
 * pictures shift out of step.
 */
package com.sysato.tv.util;

import com.sysato.tvbox.R;

/**
 * All members are static final arrays, so only the references are fixed and their elements can
 * still be written. The symbols list is written in blocks of 12, 12, 8 and 7 entries. For example,
 * index 0 is "unchange" with unchange_case and unchange_case_select, index 11 is "123" with change
 * and change_select, and index 31 is "delete" with delete and delete_select. delete also sits at
 * index 31 in both key arrays.
 */
public class KeyboardResources {

    /**
     * 这里配置每一个符号的名称与显示图片
     */
    public static final String[] symbols = new String[]{
            "unchange",
            ".",
            ",",
            "-",
            "/",
            ":",
            ";",
            "?",
            "!",
            "~",
            "|",
            "123",

            "$",
            "€",
            "£",
            "￥",
            "<",
            ">",
            "&",
            "@",
            "’",
            "”",
            "(",
            ")",

            "[",
            "]",
            "{",
            "}",
            "#",
            "_",
            "\\",
            "delete",

            "%",
            "^",
            "*",
            " ",
            "+",
            "=",
            ""

    };

    /**
     * 这里配置每一个符号的显示图片
     */
    public static final int[] symbolIcons = new int[]{
            R.drawable.unchange_case,
            R.drawable.spot,
            R.drawable.dot,
            R.drawable.dash,
            R.drawable.sprit,
            R.drawable.colon,
            R.drawable.semicolon,
            R.drawable.question_mark,
            R.drawable.excalmatory_mark,
            R.drawable.tilde,
            R.drawable.vertical,
            R.drawable.change,
            R.drawable.dollor,
            R.drawable.euro,
            R.drawable.pound,
            R.drawable.yuan,
            R.drawable.less,
            R.drawable.more,
            R.drawable.and,
            R.drawable.etall,
            R.drawable.single_quotes,
            R.drawable.double_quotes,
            R.drawable.left_bracket,
            R.drawable.right_bracket,
            R.drawable.left_square_brackets,
            R.drawable.right_square_brackets,
            R.drawable.left_brace,
            R.drawable.right_brace,
            R.drawable.pound_sign,
            R.drawable.underline,
            R.drawable.backslash,
            R.drawable.delete,
            R.drawable.percent,
            R.drawable.sharp,
            R.drawable.asterisk,
            R.drawable.blank,
            R.drawable.plus,
            R.drawable.equal,
            R.drawable.connect
    };

    /**
     * 这里配置每一个符号选中状态的图片
     */
    public static final int[] symbolSelectedIcons = new int[]{
            R.drawable.unchange_case_select,
            R.drawable.spot_select,
            R.drawable.dot_select,
            R.drawable.dash_select,
            R.drawable.sprit_select,
            R.drawable.colon_select,
            R.drawable.semicolon_select,
            R.drawable.question_mark_select,
            R.drawable.excalmatory_mark_select,
            R.drawable.tilde_select,
            R.drawable.vertical_select,
            R.drawable.change_select,
            R.drawable.dollor_select,
            R.drawable.euro_select,
            R.drawable.pound_select,
            R.drawable.yuan_select,
            R.drawable.less_select,
            R.drawable.more_select,
            R.drawable.and_select,
            R.drawable.etall_select,
            R.drawable.single_quotes_select,
            R.drawable.double_quotes_select,
            R.drawable.left_bracket_select,
            R.drawable.right_bracket_select,
            R.drawable.left_square_brackets_select,
            R.drawable.right_square_brackets_select,
            R.drawable.left_brace_select,
            R.drawable.right_brace_select,
            R.drawable.pound_sign_select,
            R.drawable.underline_select,
            R.drawable.backslash_select,
            R.drawable.delete_select,
            R.drawable.percent_select,
            R.drawable.sharp_select,
            R.drawable.asterisk_select,
            R.drawable.blank_select,
            R.drawable.plus_select,
            R.drawable.equal_select,
            R.drawable.connect_select
    };

    /**
     * 这里配置数字与字母键盘每一个按键的显示图片
     */
    public static final int[] keyIcons = new int[] {

            R.drawable.num_change,
            R.drawable.num_one,
            R.drawable.num_two,
            R.drawable.num_three,
            R.drawable.num_four,
            R.drawable.num_five,
            R.drawable.num_six,
            R.drawable.num_seven,
            R.drawable.num_eight,
            R.drawable.num_nine,
            R.drawable.num_zero,
            R.drawable.sign_change,
            R.drawable.alphabet_q,
            R.drawable.alphabet_w,
            R.drawable.alphabet_e,
            R.drawable.alphabet_r,
            R.drawable.alphabet_t,
            R.drawable.alphabet_y,
            R.drawable.alphabet_u,
            R.drawable.alphabet_i,
            R.drawable.alphabet_o,
            R.drawable.alphabet_p,
            R.drawable.alphabet_a,
            R.drawable.alphabet_s,
            R.drawable.alphabet_d,
            R.drawable.alphabet_f,
            R.drawable.alphabet_g,
            R.drawable.alphabet_h,
            R.drawable.alphabet_j,
            R.drawable.alphabet_k,
            R.drawable.alphabet_l,
            R.drawable.delete,
            R.drawable.alphabet_z,
            R.drawable.alphabet_x,
            R.drawable.alphabet_c,
            R.drawable.alphabet_v,
            R.drawable.alphabet_blank,
            R.drawable.alphabet_b,
            R.drawable.alphabet_n,
            R.drawable.alphabet_m,
            R.drawable.connect};

    /**
     * 这里配置数字与字母键盘每一个按键选中的显示图片
     */
    public static final int[] keySelectedIcons = new int[] {

            R.drawable.num_change_select,
            R.drawable.num_one_select,
            R.drawable.num_two_select,
            R.drawable.num_three_select,
            R.drawable.num_four_select,
            R.drawable.num_five_select,
            R.drawable.num_six_select,
            R.drawable.num_seven_select,
            R.drawable.num_eight_select,
            R.drawable.num_nine_select,
            R.drawable.num_zero_select,
            R.drawable.sign_change_select,
            R.drawable.alphabet_q_select,
            R.drawable.alphabet_w_select,
            R.drawable.alphabet_e_select,
            R.drawable.alphabet_r_select,
            R.drawable.alphabet_t_select,
            R.drawable.alphabet_y_select,
            R.drawable.alphabet_u_select,
            R.drawable.alphabet_i_select,
            R.drawable.alphabet_o_select,
            R.drawable.alphabet_p_select,
            R.drawable.alphabet_a_select,
            R.drawable.alphabet_s_select,
            R.drawable.alphabet_d_select,
            R.drawable.alphabet_f_select,
            R.drawable.alphabet_g_select,
            R.drawable.alphabet_h_select,
            R.drawable.alphabet_j_select,
            R.drawable.alphabet_k_select,
            R.drawable.alphabet_l_select,
            R.drawable.delete_select,
            R.drawable.alphabet_z_select,
            R.drawable.alphabet_x_select,
            R.drawable.alphabet_c_select,
            R.drawable.alphabet_v_select,
            R.drawable.alphabet_blank_select,
            R.drawable.alphabet_b_select,
            R.drawable.alphabet_n_select,
            R.drawable.alphabet_m_select,
            R.drawable.connect_select};



}
