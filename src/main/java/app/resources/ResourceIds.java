/*
 * Holds two kinds of fixed integer data: a long run of id_ constants, each a small number from 0
 * to 73, and a set of group_ int arrays of much larger numbers. Nothing here computes anything;
 * other code reads the fields directly. Within each array the values are written in ascending
 * order, and the same value often appears in several arrays at different positions. The shown code
 * does not tie any id_ constant to any particular array, so a constant is a valid index only for
 * an array longer than its value.
 */
package app.resources;

/**
 * Only static members are declared, so the class acts as a namespace. Being final, it cannot be
 * subclassed. With no constructor written, Java supplies a public no-argument one, so an instance
 * can be made but holds no state of its own.
 */
public final class ResourceIds {
  /**
   * Each id_ field is a constant variable: a static final int with a literal initialiser. The Java
   * compiler copies its value into every class that reads it, so changing a number here has no
   * effect on already-compiled readers until they are rebuilt as well.
   */
  public final static int id_A = 3;
  public final static int id_A0 = 16;
  public final static int id_A1 = 39;
  /**
   * Many id_ fields share a value, so equal numbers carry no link between fields. For example,
   * id_A2, id_A4, id_B3 and id_F3 are all 1, while id_A3, id_A6, id_E4 and id_G1 are all 0. Code
   * cannot tell two of these fields apart by comparing them.
   */
  public final static int id_A2 = 1;
  public final static int id_A3 = 0;
  public final static int id_A4 = 1;
  public final static int id_A6 = 0;
  public final static int id_A7 = 8;
  /**
   * id_A8 = 60 and id_B8 = 61 follow id_z8 = 59, and id_C8 jumps to 64, so 62 and 63 have no name
   * in this series. From id_C8 the values climb by one to id_L8 = 73, the largest id_ value here.
   */
  public final static int id_A8 = 60;
  /**
   * The fields named id_ plus a single capital letter, from id_A = 3 to id_X = 26, rise by exactly
   * one per letter. The difference between two of them therefore equals their distance in the
   * alphabet, e.g. id_K - id_A = 13 - 3 = 10.
   */
  public final static int id_B = 4;
  public final static int id_B0 = 17;
  public final static int id_B1 = 40;
  /**
   * id_B2 = 2 sits one above id_A2 = 1. The other fields ending in 2 restart at 0 several times:
   * id_R2, id_X2, id_b2, id_e2, id_u2 and id_z2 are each 0.
   */
  public final static int id_B2 = 2;
  public final static int id_B3 = 1;
  public final static int id_B4 = 2;
  /**
   * id_B5 = 2 through id_F5 = 6 rise by one. id_H5 = 0 starts fresh, and id_I5 = 2 then climbs by
   * one through id_J5 = 3 up to id_Z5 = 19; e.g. id_P5 = 2 + 7 = 9.
   */
  public final static int id_B5 = 2;
  /**
   * id_A6 = 0 through id_Z6 = 25 step by exactly one per capital letter, so id_X6 = 23 is the
   * letter's position minus one. A read with id_Z6 needs an array of at least 26 entries.
   */
  public final static int id_B6 = 1;
  /**
   * id_A7 = 8 through id_Z7 = 33 rise by one per letter and continue the lower-case run id_s7 = 0
   * to id_z7 = 7. Taken together they cover 0 to 33 without a gap.
   */
  public final static int id_B7 = 9;
  public final static int id_B8 = 61;
  public final static int id_C = 5;
  public final static int id_C0 = 18;
  public final static int id_C1 = 41;
  public final static int id_C3 = 2;
  public final static int id_C5 = 3;
  public final static int id_C6 = 2;
  public final static int id_C7 = 10;
  public final static int id_C8 = 64;
  public final static int id_D = 6;
  public final static int id_D0 = 19;
  public final static int id_D3 = 3;
  public final static int id_D5 = 4;
  public final static int id_D6 = 3;
  public final static int id_D7 = 11;
  public final static int id_D8 = 65;
  public final static int id_E = 7;
  public final static int id_E0 = 20;
  /**
   * id_E4 = 0 through id_I4 = 4 rise by one. Fields with the same suffix reset to 0 elsewhere
   * (id_b4, id_o4, id_r4, id_v4, id_z4), so no single id_ value identifies its series.
   */
  public final static int id_E4 = 0;
  public final static int id_E5 = 5;
  public final static int id_E6 = 4;
  public final static int id_E7 = 12;
  public final static int id_E8 = 66;
  public final static int id_F = 8;
  public final static int id_F0 = 21;
  public final static int id_F3 = 1;
  public final static int id_F4 = 1;
  public final static int id_F5 = 6;
  public final static int id_F6 = 5;
  public final static int id_F7 = 13;
  public final static int id_F8 = 67;
  public final static int id_G = 9;
  /**
   * id_k0 = 0 through id_z0 = 15 and id_A0 = 16 through id_F0 = 21 form one unbroken run, but
   * id_G0 jumps to 23, and no field in that run holds 22. A loop from one of these constants to
   * another must not assume every value in between has a name.
   */
  public final static int id_G0 = 23;
  public final static int id_G1 = 0;
  public final static int id_G3 = 2;
  public final static int id_G4 = 2;
  public final static int id_G6 = 6;
  public final static int id_G7 = 14;
  public final static int id_G8 = 68;
  public final static int id_H = 10;
  /**
   * id_H1 = 1 follows id_G1 = 0, and id_J1 = 0, id_K1 = 1, id_L1 = 2 restart the count. Small
   * series like these overlap in value with the long id_a1 run that starts at 12.
   */
  public final static int id_H1 = 1;
  public final static int id_H3 = 3;
  public final static int id_H4 = 3;
  public final static int id_H5 = 0;
  public final static int id_H6 = 7;
  public final static int id_H7 = 15;
  public final static int id_H8 = 69;
  public final static int id_I = 11;
  /**
   * id_I3 = 4 sits one above id_H3 = 3, and id_J3 = 5 follows, but id_K3 = 7 skips 6. That makes
   * id_K3 - id_J3 equal 2 rather than 1.
   */
  public final static int id_I3 = 4;
  public final static int id_I4 = 4;
  public final static int id_I5 = 2;
  public final static int id_I6 = 8;
  public final static int id_I7 = 16;
  public final static int id_I8 = 70;
  public final static int id_J = 12;
  public final static int id_J1 = 0;
  public final static int id_J3 = 5;
  public final static int id_J5 = 3;
  public final static int id_J6 = 9;
  public final static int id_J7 = 17;
  public final static int id_J8 = 71;
  public final static int id_K = 13;
  public final static int id_K1 = 1;
  public final static int id_K3 = 7;
  public final static int id_K5 = 4;
  public final static int id_K6 = 10;
  public final static int id_K7 = 18;
  public final static int id_K8 = 72;
  public final static int id_L = 14;
  /**
   * id_L0 = 0 and id_O0 = 0 share a value. id_O0 through id_Z0 then rise by one to 11, so id_Z0 -
   * id_O0 = 11 is the number of letters between them.
   */
  public final static int id_L0 = 0;
  public final static int id_L1 = 2;
  public final static int id_L3 = 8;
  public final static int id_L5 = 5;
  public final static int id_L6 = 11;
  public final static int id_L7 = 19;
  public final static int id_L8 = 73;
  public final static int id_M = 15;
  public final static int id_M3 = 9;
  public final static int id_M5 = 6;
  public final static int id_M6 = 12;
  public final static int id_M7 = 20;
  public final static int id_N = 16;
  public final static int id_N3 = 10;
  public final static int id_N5 = 7;
  public final static int id_N6 = 13;
  public final static int id_N7 = 21;
  /**
   * id_N8 = 0, id_O8 = 1 and id_P8 = 2 restart the 8 suffix at zero, as do id_S8 = 0 through id_Z8
   * = 7. Fields with this suffix therefore do not form one increasing run the way id_a8 to id_L8
   * do.
   */
  public final static int id_N8 = 0;
  public final static int id_O = 17;
  public final static int id_O0 = 0;
  public final static int id_O5 = 8;
  public final static int id_O6 = 14;
  public final static int id_O7 = 22;
  public final static int id_O8 = 1;
  public final static int id_P = 18;
  public final static int id_P0 = 1;
  /**
   * id_P3 = 0 through id_Y3 = 9 rise by one per letter, independent of the earlier id_A3 to id_N3
   * run, which also starts at 0.
   */
  public final static int id_P3 = 0;
  public final static int id_P5 = 9;
  public final static int id_P6 = 15;
  public final static int id_P7 = 23;
  public final static int id_P8 = 2;
  public final static int id_Q = 19;
  public final static int id_Q0 = 2;
  public final static int id_Q3 = 1;
  public final static int id_Q5 = 10;
  public final static int id_Q6 = 16;
  public final static int id_Q7 = 24;
  public final static int id_R = 20;
  public final static int id_R0 = 3;
  /**
   * id_R2 = 0 and id_S2 = 1 form a two-value series. id_X2, id_Y2 and id_Z2 repeat the same
   * pattern as 0, 1 and 2.
   */
  public final static int id_R2 = 0;
  public final static int id_R3 = 2;
  public final static int id_R5 = 11;
  public final static int id_R6 = 17;
  public final static int id_R7 = 25;
  public final static int id_S = 21;
  public final static int id_S0 = 4;
  public final static int id_S2 = 1;
  public final static int id_S3 = 3;
  public final static int id_S5 = 12;
  public final static int id_S6 = 18;
  public final static int id_S7 = 26;
  /**
   * id_S8 = 0 through id_Z8 = 7 rise by one, e.g. id_W8 = 0 + 4 = 4. The values overlap those of
   * id_N8 to id_P8.
   */
  public final static int id_S8 = 0;
  public final static int id_T = 22;
  public final static int id_T0 = 5;
  public final static int id_T3 = 4;
  public final static int id_T5 = 13;
  public final static int id_T6 = 19;
  public final static int id_T7 = 27;
  public final static int id_T8 = 1;
  public final static int id_U = 23;
  public final static int id_U0 = 6;
  public final static int id_U3 = 5;
  public final static int id_U5 = 14;
  public final static int id_U6 = 20;
  public final static int id_U7 = 28;
  public final static int id_U8 = 2;
  public final static int id_V = 24;
  public final static int id_V0 = 7;
  public final static int id_V3 = 6;
  public final static int id_V5 = 15;
  public final static int id_V6 = 21;
  public final static int id_V7 = 29;
  public final static int id_V8 = 3;
  public final static int id_W = 25;
  public final static int id_W0 = 8;
  public final static int id_W3 = 7;
  public final static int id_W5 = 16;
  public final static int id_W6 = 22;
  public final static int id_W7 = 30;
  public final static int id_W8 = 4;
  public final static int id_X = 26;
  public final static int id_X0 = 9;
  public final static int id_X2 = 0;
  public final static int id_X3 = 8;
  public final static int id_X5 = 17;
  public final static int id_X6 = 23;
  public final static int id_X7 = 31;
  public final static int id_X8 = 5;
  public final static int id_Y0 = 10;
  public final static int id_Y2 = 1;
  public final static int id_Y3 = 9;
  public final static int id_Y5 = 18;
  public final static int id_Y6 = 24;
  public final static int id_Y7 = 32;
  public final static int id_Y8 = 6;
  /**
   * id_Z = 1 breaks the step-by-one run of id_A to id_X, and there is no id_Y, so id_Z cannot be
   * reached by adding to id_A. Its value matches id_o and id_y.
   */
  public final static int id_Z = 1;
  public final static int id_Z0 = 11;
  public final static int id_Z2 = 2;
  public final static int id_Z5 = 19;
  public final static int id_Z6 = 25;
  public final static int id_Z7 = 33;
  public final static int id_Z8 = 7;
  /**
   * id_a0 = 2 through id_g0 = 8 step by one. Their values overlap those of id_m0 to id_s0 (2 to
   * 8), and that overlap carries no link between the two groups.
   */
  public final static int id_a0 = 2;
  /**
   * id_a1 = 12 through id_z1 = 37 rise by one per letter, e.g. id_j1 = 12 + 9 = 21. id_A1 = 39,
   * id_B1 = 40 and id_C1 = 41 then continue after a skipped 38.
   */
  public final static int id_a1 = 12;
  public final static int id_a3 = 3;
  public final static int id_a6 = 20;
  public final static int id_a7 = 26;
  public final static int id_a8 = 34;
  public final static int id_b0 = 3;
  public final static int id_b1 = 13;
  public final static int id_b2 = 0;
  public final static int id_b3 = 4;
  public final static int id_b4 = 0;
  public final static int id_b6 = 21;
  /**
   * id_a8 = 34 through id_z8 = 59 rise by one per letter, e.g. id_k8 = 34 + 10 = 44. Together with
   * id_A8 to id_L8 they span 34 to 73.
   */
  public final static int id_b8 = 35;
  public final static int id_c0 = 4;
  public final static int id_c1 = 14;
  public final static int id_c2 = 1;
  public final static int id_c3 = 5;
  public final static int id_c4 = 1;
  public final static int id_c5 = 0;
  public final static int id_c6 = 22;
  /**
   * id_c7 = 0 through id_m7 = 10 step by one. After that, id_n7 = 12 and id_o7 = 14 step by two,
   * so 11 and 13 have no name in this series.
   */
  public final static int id_c7 = 0;
  public final static int id_c8 = 36;
  public final static int id_d0 = 5;
  public final static int id_d1 = 15;
  public final static int id_d3 = 6;
  public final static int id_d4 = 2;
  public final static int id_d6 = 23;
  public final static int id_d7 = 1;
  public final static int id_d8 = 37;
  public final static int id_e0 = 6;
  public final static int id_e1 = 16;
  /**
   * id_e2 = 0 through id_q2 = 12 rise by one per letter. id_r2 = 15 then skips 13 and 14, and
   * id_s2 = 16 resumes the run.
   */
  public final static int id_e2 = 0;
  public final static int id_e4 = 3;
  public final static int id_e5 = 0;
  public final static int id_e6 = 24;
  public final static int id_e7 = 2;
  public final static int id_e8 = 38;
  public final static int id_f0 = 7;
  public final static int id_f1 = 17;
  public final static int id_f2 = 1;
  /**
   * id_f3 = 0 through id_v3 = 16 rise by one. id_w3 = 19 skips 17 and 18, and id_x3 = 20 and id_y3
   * = 21 follow, so an array read with id_y3 needs at least 22 entries.
   */
  public final static int id_f3 = 0;
  public final static int id_f4 = 4;
  public final static int id_f5 = 1;
  public final static int id_f7 = 3;
  public final static int id_f8 = 39;
  public final static int id_g0 = 8;
  public final static int id_g1 = 18;
  public final static int id_g2 = 2;
  public final static int id_g3 = 1;
  /**
   * id_b4 = 0 through id_f4 = 4 rise by one, but id_g4 = 6 skips 5. From there, id_h4 = 7 to id_k4
   * = 10 continue by one.
   */
  public final static int id_g4 = 6;
  public final static int id_g7 = 4;
  public final static int id_g8 = 40;
  public final static int id_h1 = 19;
  public final static int id_h2 = 3;
  public final static int id_h3 = 2;
  public final static int id_h4 = 7;
  /**
   * id_h6 = 0 through id_q6 = 9 count up per letter, while id_a6 = 20 to id_e6 = 24 sit at a
   * separate higher range.
   */
  public final static int id_h6 = 0;
  public final static int id_h7 = 5;
  public final static int id_h8 = 41;
  public final static int id_i1 = 20;
  public final static int id_i2 = 4;
  public final static int id_i3 = 3;
  public final static int id_i4 = 8;
  public final static int id_i5 = 0;
  public final static int id_i6 = 1;
  public final static int id_i7 = 6;
  public final static int id_i8 = 42;
  public final static int id_j1 = 21;
  public final static int id_j2 = 5;
  public final static int id_j3 = 4;
  public final static int id_j4 = 9;
  public final static int id_j6 = 2;
  public final static int id_j7 = 7;
  public final static int id_j8 = 43;
  public final static int id_k0 = 0;
  public final static int id_k1 = 22;
  public final static int id_k2 = 6;
  public final static int id_k3 = 5;
  public final static int id_k4 = 10;
  public final static int id_k6 = 3;
  public final static int id_k7 = 8;
  public final static int id_k8 = 44;
  public final static int id_l0 = 1;
  public final static int id_l1 = 23;
  public final static int id_l2 = 7;
  public final static int id_l3 = 6;
  public final static int id_l5 = 0;
  public final static int id_l6 = 4;
  public final static int id_l7 = 9;
  public final static int id_l8 = 45;
  public final static int id_m0 = 2;
  public final static int id_m1 = 24;
  public final static int id_m2 = 8;
  public final static int id_m3 = 7;
  public final static int id_m6 = 5;
  public final static int id_m7 = 10;
  public final static int id_m8 = 46;
  /**
   * id_n, id_o and id_p hold 0, 1 and 2, the same three values as id_x, id_y and id_z further
   * down.
   */
  public final static int id_n = 0;
  public final static int id_n0 = 3;
  public final static int id_n1 = 25;
  public final static int id_n2 = 9;
  public final static int id_n3 = 8;
  public final static int id_n6 = 6;
  public final static int id_n7 = 12;
  public final static int id_n8 = 47;
  public final static int id_o = 1;
  public final static int id_o0 = 4;
  public final static int id_o1 = 26;
  public final static int id_o2 = 10;
  public final static int id_o3 = 9;
  public final static int id_o4 = 0;
  public final static int id_o6 = 7;
  public final static int id_o7 = 14;
  public final static int id_o8 = 48;
  public final static int id_p = 2;
  public final static int id_p0 = 5;
  public final static int id_p1 = 27;
  public final static int id_p2 = 11;
  public final static int id_p3 = 10;
  public final static int id_p4 = 1;
  /**
   * id_p5 = 0 through id_y5 = 9 rise by one, e.g. id_t5 = 4. The smaller series id_c5, id_e5,
   * id_i5 and id_l5 all reuse 0.
   */
  public final static int id_p5 = 0;
  public final static int id_p6 = 8;
  public final static int id_p8 = 49;
  public final static int id_q0 = 6;
  public final static int id_q1 = 28;
  public final static int id_q2 = 12;
  public final static int id_q3 = 11;
  public final static int id_q5 = 1;
  public final static int id_q6 = 9;
  public final static int id_q7 = 0;
  public final static int id_q8 = 50;
  public final static int id_r0 = 7;
  public final static int id_r1 = 29;
  public final static int id_r2 = 15;
  public final static int id_r3 = 12;
  public final static int id_r4 = 0;
  public final static int id_r5 = 2;
  public final static int id_r8 = 51;
  public final static int id_s0 = 8;
  public final static int id_s1 = 30;
  public final static int id_s2 = 16;
  public final static int id_s3 = 13;
  public final static int id_s4 = 1;
  public final static int id_s5 = 3;
  /**
   * id_s7 = 0 through id_z7 = 7 continue straight into id_A7 = 8, giving one run from 0 to 33.
   */
  public final static int id_s7 = 0;
  public final static int id_s8 = 52;
  public final static int id_t0 = 9;
  public final static int id_t1 = 31;
  public final static int id_t3 = 14;
  public final static int id_t5 = 4;
  public final static int id_t7 = 1;
  public final static int id_t8 = 53;
  public final static int id_u0 = 10;
  public final static int id_u1 = 32;
  public final static int id_u2 = 0;
  public final static int id_u3 = 15;
  public final static int id_u5 = 5;
  public final static int id_u7 = 2;
  public final static int id_u8 = 54;
  public final static int id_v0 = 11;
  public final static int id_v1 = 33;
  public final static int id_v3 = 16;
  public final static int id_v4 = 0;
  public final static int id_v5 = 6;
  public final static int id_v7 = 3;
  public final static int id_v8 = 55;
  public final static int id_w0 = 12;
  public final static int id_w1 = 34;
  public final static int id_w3 = 19;
  public final static int id_w4 = 1;
  public final static int id_w5 = 7;
  public final static int id_w7 = 4;
  public final static int id_w8 = 56;
  public final static int id_x = 0;
  public final static int id_x0 = 13;
  public final static int id_x1 = 35;
  public final static int id_x3 = 20;
  public final static int id_x4 = 2;
  public final static int id_x5 = 8;
  public final static int id_x7 = 5;
  public final static int id_x8 = 57;
  public final static int id_y = 1;
  public final static int id_y0 = 14;
  public final static int id_y1 = 36;
  public final static int id_y3 = 21;
  public final static int id_y5 = 9;
  public final static int id_y7 = 6;
  public final static int id_y8 = 58;
  public final static int id_z = 2;
  public final static int id_z0 = 15;
  public final static int id_z1 = 37;
  public final static int id_z2 = 0;
  public final static int id_z4 = 0;
  public final static int id_z7 = 7;
  /**
   * id_z8 = 59 ends the lower-case 8-suffix run, and id_A8 = 60 continues it. The largest id_
   * value, 73 (id_L8), is a valid index only for an array of at least 74 entries; only group_v,
   * group_Q1, group_R1, group_T1, group_N2 and group_r7 are that long.
   */
  public final static int id_z8 = 59;

  /**
   * group_a holds 29 values, valid indices 0 to 28. Like every group_ array it is built once
   * during class initialisation. final fixes only the field's reference, so readers get this same
   * array object, and any write to an element is seen by all of them. Unlike the id_ constants,
   * array contents are read at run time rather than copied into callers.
   */
  public static final int[] group_a = new int[] {
      2130903117,
      2130903124,
      2130903125,
      2130903386,
      2130903387,
      2130903388,
      2130903389,
      2130903390,
      2130903391,
      2130903432,
      2130903451,
      2130903452,
      2130903487,
      2130903609,
      2130903617,
      2130903623,
      2130903624,
      2130903628,
      2130903647,
      2130903669,
      2130903810,
      2130903944,
      2130903995,
      2130904003,
      2130904004,
      2130904485,
      2130904489,
      2130904624,
      2130904638,
      };
  /**
   * group_b and group_c each hold one value, so the only valid index is 0. Reading either with a
   * constant such as id_B = 4 throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] group_b = new int[] {
      16842931,
      };
  public static final int[] group_c = new int[] {
      16843071,
      };
  /**
   * group_d has length 0. Any index, including 0, throws ArrayIndexOutOfBoundsException, and a
   * for-each loop over it runs zero times; group_q below behaves the same way.
   */
  public static final int[] group_d = new int[] {
      };
  /**
   * group_e holds 6 values. Its first two also open group_a and its last two also end group_a, yet
   * the arrays are separate objects, so a change to one leaves the other untouched.
   */
  public static final int[] group_e = new int[] {
      2130903117,
      2130903124,
      2130903286,
      2130903609,
      2130904489,
      2130904638,
      };
  public static final int[] group_f = new int[] {
      2130903514,
      2130903653,
      };
  /**
   * group_g has one value below 16844360 followed by seven at or above 2130903042. The ascending
   * order puts all smaller-range values first in any array that mixes the two ranges, as here.
   */
  public static final int[] group_g = new int[] {
      16842994,
      2130903192,
      2130903195,
      2130903798,
      2130903799,
      2130903940,
      2130904078,
      2130904086,
      };
  /**
   * group_h and group_t6 hold the same six values in the same order but are different objects.
   * Comparing them with == gives false, while java.util.Arrays.equals gives true.
   */
  public static final int[] group_h = new int[] {
      16843036,
      16843156,
      16843157,
      16843158,
      16843532,
      16843533,
      };
  /**
   * 16842960 sits at index 0 of group_i, and 16843161 sits at index 1. The same 16843161 is at
   * index 0 in group_j and in group_u6, so one value's position depends on which array is read.
   */
  public static final int[] group_i = new int[] {
      16842960,
      16843161,
      };
  public static final int[] group_j = new int[] {
      16843161,
      16843849,
      16843850,
      16843851,
      };
  /**
   * group_k holds 9 values. The three lower-range ones come first, and 2130903487 sits at index 3.
   */
  public static final int[] group_k = new int[] {
      16842964,
      16843919,
      16844096,
      2130903487,
      2130903515,
      2130903787,
      2130903788,
      2130903789,
      2130904475,
      };
  /**
   * group_l holds 4 values. Its pairs 2130904466/2130904467 and 2130904471/2130904472 are adjacent
   * numbers, but the gap between the pairs means element i is not a fixed offset from the first.
   */
  public static final int[] group_l = new int[] {
      2130904466,
      2130904467,
      2130904471,
      2130904472,
      };
  public static final int[] group_m = new int[] {
      2130903782,
      2130903783,
      2130903784,
      };
  /**
   * group_q is empty, like group_d. Code that reads index 0 without checking length throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] group_q = new int[] {
      };
  public static final int[] group_r = new int[] {
      16843033,
      2130904455,
      2130904621,
      2130904622,
      };
  public static final int[] group_s = new int[] {
      16843074,
      2130904615,
      2130904616,
      2130904617,
      };
  public static final int[] group_t = new int[] {
      16842804,
      16843117,
      16843118,
      16843119,
      16843120,
      16843666,
      16843667,
      };
  /**
   * group_u holds 22 values. Its first value 16842804 also opens group_t, group_N0, group_y4,
   * group_m5, group_n5, group_M8 and group_R8. Its last four also end group_b7.
   */
  public static final int[] group_u = new int[] {
      16842804,
      2130903110,
      2130903111,
      2130903112,
      2130903113,
      2130903114,
      2130903467,
      2130903468,
      2130903469,
      2130903470,
      2130903472,
      2130903473,
      2130903474,
      2130903475,
      2130903491,
      2130903549,
      2130903587,
      2130903596,
      2130903698,
      2130903791,
      2130904532,
      2130904587,
      };
  /**
   * group_v is the longest array here, with 127 values, so valid indices are 0 to 126. Because it
   * is sorted, java.util.Arrays.binarySearch can find a value's index in it.
   */
  public static final int[] group_v = new int[] {
      16842839,
      16842926,
      2130903042,
      2130903043,
      2130903044,
      2130903045,
      2130903046,
      2130903047,
      2130903048,
      2130903049,
      2130903050,
      2130903051,
      2130903052,
      2130903053,
      2130903054,
      2130903056,
      2130903057,
      2130903058,
      2130903059,
      2130903060,
      2130903061,
      2130903062,
      2130903063,
      2130903064,
      2130903065,
      2130903066,
      2130903067,
      2130903068,
      2130903069,
      2130903070,
      2130903071,
      2130903072,
      2130903073,
      2130903074,
      2130903080,
      2130903083,
      2130903084,
      2130903085,
      2130903086,
      2130903108,
      2130903165,
      2130903184,
      2130903185,
      2130903186,
      2130903187,
      2130903188,
      2130903197,
      2130903198,
      2130903232,
      2130903243,
      2130903299,
      2130903300,
      2130903301,
      2130903303,
      2130903304,
      2130903305,
      2130903306,
      2130903331,
      2130903333,
      2130903355,
      2130903401,
      2130903448,
      2130903449,
      2130903450,
      2130903457,
      2130903462,
      2130903480,
      2130903481,
      2130903484,
      2130903485,
      2130903486,
      2130903623,
      2130903641,
      2130903794,
      2130903795,
      2130903796,
      2130903797,
      2130903800,
      2130903801,
      2130903802,
      2130903803,
      2130903804,
      2130903805,
      2130903806,
      2130903807,
      2130903808,
      2130903971,
      2130903972,
      2130903973,
      2130903994,
      2130903996,
      2130904011,
      2130904013,
      2130904014,
      2130904015,
      2130904046,
      2130904049,
      2130904050,
      2130904051,
      2130904443,
      2130904444,
      2130904497,
      2130904555,
      2130904557,
      2130904558,
      2130904559,
      2130904561,
      2130904562,
      2130904563,
      2130904564,
      2130904575,
      2130904576,
      2130904641,
      2130904642,
      2130904644,
      2130904645,
      2130904690,
      2130904710,
      2130904711,
      2130904712,
      2130904713,
      2130904714,
      2130904715,
      2130904716,
      2130904717,
      2130904718,
      2130904719,
      };
  /**
   * group_w holds 27 values. Indices 2 to 6 run 2130903128 to 2130903132, and indices 7 to 17 run
   * 2130903134 to 2130903144, so 2130903133 is absent.
   */
  public static final int[] group_w = new int[] {
      2130903106,
      2130903118,
      2130903128,
      2130903129,
      2130903130,
      2130903131,
      2130903132,
      2130903134,
      2130903135,
      2130903136,
      2130903137,
      2130903138,
      2130903139,
      2130903140,
      2130903141,
      2130903142,
      2130903143,
      2130903144,
      2130903625,
      2130903626,
      2130903697,
      2130903870,
      2130903875,
      2130903950,
      2130903952,
      2130904688,
      2130904689,
      };
  /**
   * group_Y holds 9 values. Only its first is from the smaller range.
   */
  public static final int[] group_Y = new int[] {
      16843065,
      2130903614,
      2130903648,
      2130903884,
      2130904068,
      2130904070,
      2130904653,
      2130904656,
      2130904661,
      };
  /**
   * group_h0 holds 17 values. Indices 3 to 9 are the consecutive run 2130903533 to 2130903539, so
   * within that span element i equals 2130903530 + i.
   */
  public static final int[] group_h0 = new int[] {
      2130903082,
      2130903126,
      2130903487,
      2130903533,
      2130903534,
      2130903535,
      2130903536,
      2130903537,
      2130903538,
      2130903539,
      2130903618,
      2130903880,
      2130903943,
      2130903963,
      2130903965,
      2130903966,
      2130904025,
      };
  public static final int[] group_i0 = new int[] {
      16843072,
      2130903376,
      2130903663,
      2130904055,
      2130904063,
      };
  /**
   * group_j0 holds 24 values. Its first five are exactly the first five of group_A5, so indices 0
   * to 4 give the same values in both arrays, while later indices do not.
   */
  public static final int[] group_j0 = new int[] {
      16843039,
      16843040,
      16843840,
      2130903126,
      2130903151,
      2130903152,
      2130903153,
      2130903154,
      2130903155,
      2130903157,
      2130903158,
      2130903159,
      2130903160,
      2130903603,
      2130903817,
      2130903818,
      2130903819,
      2130903963,
      2130903965,
      2130903966,
      2130903970,
      2130904055,
      2130904063,
      2130904067,
      };
  public static final int[] group_H0 = new int[] {
      2130903089,
      };
  public static final int[] group_I0 = new int[] {
      2130904010,
      2130904066,
      };
  /**
   * group_J0 holds 13 values. 2130903395 sits at index 10 here but at index 3 in group_z5, which
   * also contains 2130903394 and 2130903397. An index from one array must not be reused on the
   * other.
   */
  public static final int[] group_J0 = new int[] {
      16843071,
      16843072,
      2130903208,
      2130903209,
      2130903210,
      2130903212,
      2130903213,
      2130903214,
      2130903392,
      2130903393,
      2130903395,
      2130903396,
      2130903398,
      };
  /**
   * group_K0 is the unbroken run 2130903216 to 2130903226, 11 values. Element i equals 2130903216
   * + i, so index 10 holds 2130903226.
   */
  public static final int[] group_K0 = new int[] {
      2130903216,
      2130903217,
      2130903218,
      2130903219,
      2130903220,
      2130903221,
      2130903222,
      2130903223,
      2130903224,
      2130903225,
      2130903226,
      };
  public static final int[] group_M0 = new int[] {
      16843016,
      2130903229,
      2130903230,
      2130903231,
      };
  /**
   * group_N0 holds 42 values, valid indices 0 to 41. Seven come from the smaller range before the
   * larger ones begin at index 7.
   */
  public static final int[] group_N0 = new int[] {
      16842804,
      16842901,
      16842904,
      16842923,
      16843039,
      16843087,
      16843237,
      2130903235,
      2130903236,
      2130903240,
      2130903241,
      2130903244,
      2130903245,
      2130903246,
      2130903248,
      2130903249,
      2130903250,
      2130903251,
      2130903252,
      2130903253,
      2130903254,
      2130903259,
      2130903260,
      2130903261,
      2130903263,
      2130903279,
      2130903280,
      2130903281,
      2130903282,
      2130903283,
      2130903284,
      2130903285,
      2130903503,
      2130903615,
      2130903629,
      2130903633,
      2130904027,
      2130904055,
      2130904063,
      2130904075,
      2130904577,
      2130904592,
      };
  /**
   * group_D1 holds 7 values. 2130904052 and 2130904088 also appear in group_z3.
   */
  public static final int[] group_D1 = new int[] {
      2130903234,
      2130903255,
      2130903256,
      2130903257,
      2130904052,
      2130904087,
      2130904088,
      };
  public static final int[] group_E1 = new int[] {
      2130903649,
      2130903651,
      2130903652,
      };
  public static final int[] group_F1 = new int[] {
      2130903275,
      2130903278,
      };
  public static final int[] group_I1 = new int[] {
      2130903276,
      2130903848,
      2130904053,
      };
  /**
   * group_M1 holds 24 values. 2130904624 also appears in group_a and group_Q8.
   */
  public static final int[] group_M1 = new int[] {
      2130903290,
      2130903291,
      2130903292,
      2130903399,
      2130903517,
      2130903518,
      2130903519,
      2130903520,
      2130903521,
      2130903522,
      2130903523,
      2130903524,
      2130903532,
      2130903598,
      2130903874,
      2130904040,
      2130904042,
      2130904476,
      2130904624,
      2130904626,
      2130904627,
      2130904634,
      2130904637,
      2130904640,
      };
  public static final int[] group_N1 = new int[] {
      2130903712,
      2130903713,
      };
  /**
   * group_O1 holds 5 values. 16844359 is the largest value of the smaller range found anywhere in
   * these arrays.
   */
  public static final int[] group_O1 = new int[] {
      16843173,
      16843551,
      16844359,
      2130903090,
      2130903693,
      };
  public static final int[] group_P1 = new int[] {
      16843015,
      2130903189,
      2130903199,
      2130903200,
      };
  /**
   * group_Q1 holds 124 values. 2130903714 sits at index 55 here but at index 16 in group_N2,
   * because N2 has fewer entries before it. Look values up by content, for instance with
   * Arrays.binarySearch, which works since each array is sorted, rather than carrying an index
   * across arrays.
   */
  public static final int[] group_Q1 = new int[] {
      16842948,
      16842960,
      16842972,
      16842996,
      16842997,
      16842999,
      16843000,
      16843001,
      16843002,
      16843039,
      16843040,
      16843071,
      16843072,
      16843551,
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843701,
      16843702,
      16843770,
      16843840,
      2130903095,
      2130903098,
      2130903146,
      2130903147,
      2130903148,
      2130903228,
      2130903381,
      2130903382,
      2130903466,
      2130903567,
      2130903568,
      2130903569,
      2130903570,
      2130903571,
      2130903572,
      2130903573,
      2130903574,
      2130903575,
      2130903576,
      2130903577,
      2130903578,
      2130903579,
      2130903581,
      2130903582,
      2130903583,
      2130903584,
      2130903585,
      2130903605,
      2130903714,
      2130903715,
      2130903716,
      2130903717,
      2130903718,
      2130903719,
      2130903720,
      2130903721,
      2130903722,
      2130903723,
      2130903724,
      2130903725,
      2130903726,
      2130903727,
      2130903728,
      2130903729,
      2130903730,
      2130903731,
      2130903732,
      2130903733,
      2130903734,
      2130903735,
      2130903736,
      2130903737,
      2130903738,
      2130903739,
      2130903740,
      2130903741,
      2130903742,
      2130903743,
      2130903744,
      2130903745,
      2130903746,
      2130903747,
      2130903748,
      2130903749,
      2130903750,
      2130903751,
      2130903752,
      2130903753,
      2130903754,
      2130903755,
      2130903756,
      2130903757,
      2130903758,
      2130903759,
      2130903761,
      2130903762,
      2130903766,
      2130903767,
      2130903768,
      2130903769,
      2130903770,
      2130903771,
      2130903772,
      2130903775,
      2130903786,
      2130903934,
      2130903935,
      2130903979,
      2130903986,
      2130903992,
      2130904005,
      2130904006,
      2130904007,
      2130904664,
      2130904666,
      2130904668,
      2130904701,
      };
  /**
   * group_R1 holds 115 values and shares a long middle run with group_Q1 and group_T1, but it also
   * holds 16842965 to 16842969, which those two lack. Offsets into it therefore differ from
   * theirs.
   */
  public static final int[] group_R1 = new int[] {
      16842948,
      16842965,
      16842966,
      16842967,
      16842968,
      16842969,
      16842972,
      16842996,
      16842997,
      16842998,
      16842999,
      16843000,
      16843001,
      16843002,
      16843039,
      16843040,
      16843071,
      16843072,
      16843699,
      16843700,
      16843701,
      16843702,
      16843840,
      16844091,
      16844092,
      2130903146,
      2130903147,
      2130903148,
      2130903228,
      2130903267,
      2130903268,
      2130903269,
      2130903270,
      2130903271,
      2130903378,
      2130903381,
      2130903382,
      2130903567,
      2130903568,
      2130903569,
      2130903570,
      2130903571,
      2130903572,
      2130903573,
      2130903574,
      2130903575,
      2130903576,
      2130903577,
      2130903578,
      2130903579,
      2130903581,
      2130903582,
      2130903583,
      2130903584,
      2130903585,
      2130903605,
      2130903705,
      2130903714,
      2130903715,
      2130903716,
      2130903717,
      2130903718,
      2130903719,
      2130903720,
      2130903721,
      2130903722,
      2130903723,
      2130903724,
      2130903725,
      2130903726,
      2130903727,
      2130903728,
      2130903729,
      2130903730,
      2130903731,
      2130903732,
      2130903733,
      2130903734,
      2130903735,
      2130903736,
      2130903737,
      2130903738,
      2130903739,
      2130903740,
      2130903741,
      2130903742,
      2130903743,
      2130903744,
      2130903745,
      2130903746,
      2130903747,
      2130903748,
      2130903749,
      2130903750,
      2130903751,
      2130903752,
      2130903753,
      2130903754,
      2130903755,
      2130903756,
      2130903757,
      2130903758,
      2130903759,
      2130903761,
      2130903762,
      2130903766,
      2130903767,
      2130903768,
      2130903769,
      2130903770,
      2130903771,
      2130903772,
      2130903775,
      2130903780,
      2130903786,
      };
  /**
   * group_S1 holds 2 values, so its indices are 0 and 1.
   */
  public static final int[] group_S1 = new int[] {
      2130903384,
      2130903991,
      };
  /**
   * group_T1 holds 122 values. It adds 16843189, 16843190, 2130903377 and 2130903447, but leaves
   * out 2130903732 and 2130903755, which group_Q1 has. From the first missing one onward, the same
   * value sits at a lower index here than in Q1.
   */
  public static final int[] group_T1 = new int[] {
      16842948,
      16842960,
      16842972,
      16842996,
      16842997,
      16842999,
      16843000,
      16843001,
      16843002,
      16843039,
      16843040,
      16843071,
      16843072,
      16843189,
      16843190,
      16843551,
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843701,
      16843702,
      16843770,
      16843840,
      2130903095,
      2130903098,
      2130903146,
      2130903147,
      2130903148,
      2130903228,
      2130903377,
      2130903381,
      2130903382,
      2130903447,
      2130903466,
      2130903567,
      2130903568,
      2130903569,
      2130903570,
      2130903571,
      2130903572,
      2130903573,
      2130903574,
      2130903575,
      2130903576,
      2130903577,
      2130903578,
      2130903579,
      2130903581,
      2130903582,
      2130903583,
      2130903584,
      2130903585,
      2130903605,
      2130903714,
      2130903715,
      2130903716,
      2130903717,
      2130903718,
      2130903719,
      2130903720,
      2130903721,
      2130903722,
      2130903723,
      2130903724,
      2130903725,
      2130903726,
      2130903727,
      2130903728,
      2130903729,
      2130903730,
      2130903731,
      2130903733,
      2130903734,
      2130903735,
      2130903736,
      2130903737,
      2130903738,
      2130903739,
      2130903740,
      2130903741,
      2130903742,
      2130903743,
      2130903744,
      2130903745,
      2130903746,
      2130903747,
      2130903748,
      2130903749,
      2130903750,
      2130903751,
      2130903752,
      2130903753,
      2130903754,
      2130903756,
      2130903757,
      2130903758,
      2130903759,
      2130903761,
      2130903762,
      2130903766,
      2130903767,
      2130903768,
      2130903769,
      2130903770,
      2130903771,
      2130903772,
      2130903775,
      2130903786,
      2130903934,
      2130903935,
      2130903979,
      2130903986,
      2130903992,
      2130904007,
      2130904666,
      2130904668,
      };
  public static final int[] group_U1 = new int[] {
      2130903692,
      2130904474,
      };
  /**
   * group_V1 holds 7 values. Its first value 16842931 is also the single value of group_b.
   */
  public static final int[] group_V1 = new int[] {
      16842931,
      2130903709,
      2130903710,
      2130903711,
      2130903760,
      2130903773,
      2130903774,
      };
  public static final int[] group_W1 = new int[] {
      2130903105,
      2130903426,
      2130903427,
      2130903428,
      2130903429,
      2130903430,
      2130903431,
      2130903433,
      2130903434,
      2130903435,
      2130903882,
      };
  /**
   * group_X1 holds 8 values, ranging from 2130903103 to 2130904599.
   */
  public static final int[] group_X1 = new int[] {
      2130903103,
      2130903104,
      2130903145,
      2130903298,
      2130903471,
      2130903602,
      2130904442,
      2130904599,
      };
  /**
   * group_Y1's one value, 2130903487, also appears in group_a, group_k, group_h0, group_Z1,
   * group_d2, group_e3, group_T4, group_V4, group_m5 and group_g6, at different indices in each.
   */
  public static final int[] group_Y1 = new int[] {
      2130903487,
      };
  public static final int[] group_Z1 = new int[] {
      2130903289,
      2130903487,
      2130903525,
      2130903526,
      2130903615,
      2130904075,
      2130904079,
      };
  /**
   * group_a2 holds 2130903149 and 2130903150. group_t2 below holds only the first, so index 1
   * exists in a2 but throws in t2.
   */
  public static final int[] group_a2 = new int[] {
      2130903149,
      2130903150,
      };
  public static final int[] group_d2 = new int[] {
      16842766,
      2130903126,
      2130903127,
      2130903164,
      2130903487,
      2130903503,
      2130903540,
      2130903541,
      2130903615,
      2130903627,
      2130903872,
      2130904001,
      2130904027,
      2130904055,
      2130904063,
      2130904075,
      2130904683,
      };
  public static final int[] group_t2 = new int[] {
      2130903149,
      };
  public static final int[] group_v2 = new int[] {
      2130903680,
      2130903792,
      };
  public static final int[] group_w2 = new int[] {
      2130903588,
      2130903589,
      2130903590,
      2130903591,
      2130903592,
      2130903593,
      2130903594,
      };
  public static final int[] group_x2 = new int[] {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130903586,
      2130903595,
      2130903596,
      2130903597,
      2130904673,
      };
  public static final int[] group_y2 = new int[] {
      16843017,
      16843264,
      2130903600,
      };
  /**
   * group_D2 is group_C2 without 16842960. 16842961 is therefore at index 2 in C2 but at index 1
   * in D2.
   */
  public static final int[] group_C2 = new int[] {
      16842755,
      16842960,
      16842961,
      };
  public static final int[] group_D2 = new int[] {
      16842755,
      16842961,
      };
  /**
   * group_E2 holds 12 values, all from the smaller range.
   */
  public static final int[] group_E2 = new int[] {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051,
      };
  public static final int[] group_F2 = new int[] {
      16843173,
      16844052,
      };
  public static final int[] group_G2 = new int[] {
      2130903092,
      2130903161,
      2130903183,
      2130903400,
      2130903421,
      2130903642,
      2130903643,
      2130903644,
      2130903645,
      2130903961,
      2130904029,
      2130904030,
      2130904037,
      2130904703,
      };
  public static final int[] group_H2 = new int[] {
      2130903817,
      2130903818,
      2130903819,
      2130903963,
      2130903965,
      2130903966,
      2130903968,
      2130903970,
      };
  /**
   * group_I2 holds 19 values. Every value of group_a9 also appears here, but at an index one
   * higher, since I2 starts with 16843551.
   */
  public static final int[] group_I2 = new int[] {
      16843551,
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130903425,
      2130903601,
      2130903934,
      2130903936,
      2130904664,
      2130904666,
      2130904668,
      };
  /**
   * group_J2 and group_L2 each hold 21 values and agree on their first 16. J2 then ends with
   * 2130904705 to 2130904709, while L2 ends with 2130904704 to 2130904708, so index 16 differs
   * between them.
   */
  public static final int[] group_J2 = new int[] {
      16843551,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130903425,
      2130903601,
      2130903934,
      2130903936,
      2130904666,
      2130904668,
      2130904705,
      2130904706,
      2130904707,
      2130904708,
      2130904709,
      };
  /**
   * group_K2 holds 12 values. Only its last, 2130904666, is above 2130904436.
   */
  public static final int[] group_K2 = new int[] {
      2130903425,
      2130903466,
      2130903601,
      2130903690,
      2130903936,
      2130903979,
      2130903981,
      2130903982,
      2130903983,
      2130903984,
      2130904436,
      2130904666,
      };
  public static final int[] group_L2 = new int[] {
      16843551,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130903425,
      2130903601,
      2130903934,
      2130903936,
      2130904666,
      2130904668,
      2130904704,
      2130904705,
      2130904706,
      2130904707,
      2130904708,
      };
  public static final int[] group_M2 = new int[] {
      2130903601,
      2130903936,
      2130903937,
      2130903938,
      2130903953,
      2130903955,
      2130903956,
      2130904670,
      2130904671,
      2130904672,
      2130904698,
      2130904699,
      2130904700,
      };
  /**
   * group_N2 holds 76 values and lacks 2130903748, which sits between 2130903747 and 2130903749 in
   * group_Q1. Indices after that point are shifted one lower than a value-by-value match with Q1
   * would suggest.
   */
  public static final int[] group_N2 = new int[] {
      16842948,
      16842996,
      16842997,
      16842999,
      16843000,
      16843001,
      16843002,
      16843701,
      16843702,
      2130903146,
      2130903147,
      2130903148,
      2130903228,
      2130903381,
      2130903382,
      2130903605,
      2130903714,
      2130903715,
      2130903716,
      2130903717,
      2130903718,
      2130903719,
      2130903720,
      2130903721,
      2130903722,
      2130903723,
      2130903724,
      2130903725,
      2130903726,
      2130903727,
      2130903728,
      2130903729,
      2130903730,
      2130903731,
      2130903732,
      2130903733,
      2130903734,
      2130903735,
      2130903736,
      2130903737,
      2130903738,
      2130903739,
      2130903740,
      2130903741,
      2130903742,
      2130903743,
      2130903744,
      2130903745,
      2130903746,
      2130903747,
      2130903749,
      2130903750,
      2130903751,
      2130903752,
      2130903753,
      2130903754,
      2130903755,
      2130903756,
      2130903757,
      2130903758,
      2130903759,
      2130903761,
      2130903762,
      2130903766,
      2130903767,
      2130903768,
      2130903769,
      2130903770,
      2130903771,
      2130903772,
      2130903775,
      2130903786,
      2130903871,
      2130903877,
      2130903883,
      2130903887,
      };
  /**
   * group_O2 holds 9 values, five from the smaller range.
   */
  public static final int[] group_O2 = new int[] {
      16842927,
      16842948,
      16843046,
      16843047,
      16843048,
      2130903452,
      2130903460,
      2130903878,
      2130904074,
      };
  public static final int[] group_P2 = new int[] {
      16842931,
      16842996,
      16842997,
      16843137,
      };
  public static final int[] group_Q2 = new int[] {
      2130903646,
      2130903650,
      };
  public static final int[] group_T2 = new int[] {
      16843436,
      16843437,
      };
  public static final int[] group_U2 = new int[] {
      2130903119,
      2130903120,
      2130903121,
      2130903122,
      2130903126,
      };
  /**
   * group_V2 is the unbroken run 2130903820 to 2130903825, so element i equals 2130903820 + i.
   */
  public static final int[] group_V2 = new int[] {
      2130903820,
      2130903821,
      2130903822,
      2130903823,
      2130903824,
      2130903825,
      };
  public static final int[] group_W2 = new int[] {
      16843296,
      16843916,
      2130903479,
      2130904082,
      2130904083,
      2130904084,
      2130904085,
      };
  /**
   * group_e3 holds 22 values. It contains 2130903409, which group_o5 skips within its own run.
   */
  public static final int[] group_e3 = new int[] {
      16842964,
      16843191,
      16843192,
      16843193,
      16843194,
      16843237,
      2130903126,
      2130903127,
      2130903409,
      2130903487,
      2130903628,
      2130903630,
      2130903631,
      2130903632,
      2130903634,
      2130903635,
      2130904027,
      2130904055,
      2130904063,
      2130904477,
      2130904478,
      2130904639,
      };
  public static final int[] group_z3 = new int[] {
      16842766,
      2130903233,
      2130904052,
      2130904088,
      };
  public static final int[] group_E3 = new int[] {
      16843277,
      2130903126,
      2130903436,
      2130903437,
      2130903438,
      2130903439,
      2130903949,
      2130904012,
      2130904720,
      2130904721,
      2130904722,
      };
  public static final int[] group_O3 = new int[] {
      16843191,
      16843192,
      16843193,
      16843194,
      2130903661,
      2130903673,
      2130903674,
      2130903681,
      2130903682,
      2130903687,
      };
  /**
   * group_Z3 holds 13 values. Its middle run covers 2130903237 to 2130903240 without a gap.
   */
  public static final int[] group_Z3 = new int[] {
      16843237,
      2130903211,
      2130903235,
      2130903237,
      2130903238,
      2130903239,
      2130903240,
      2130904027,
      2130904055,
      2130904063,
      2130904468,
      2130904477,
      2130904478,
      };
  /**
   * group_a4 holds 11 values. Both values of group_n4 are in it, at indices 5 and 10, and its last
   * value is also the single value of group_x6.
   */
  public static final int[] group_a4 = new int[] {
      16843015,
      2130903189,
      2130903191,
      2130903193,
      2130903194,
      2130903199,
      2130903227,
      2130903242,
      2130903504,
      2130903511,
      2130904685,
      };
  public static final int[] group_l4 = new int[] {
      2130904469,
      2130904470,
      };
  public static final int[] group_m4 = new int[] {
      2130903453,
      2130903458,
      2130903459,
      2130903461,
      2130903699,
      };
  public static final int[] group_n4 = new int[] {
      2130903199,
      2130904685,
      };
  /**
   * group_q4 holds 2130904055 and 2130904063. This pair also appears together in group_i0,
   * group_j0, group_N0, group_d2, group_e3, group_Z3, group_U4, group_V4, group_z5, group_A5,
   * group_g6 and group_r7.
   */
  public static final int[] group_q4 = new int[] {
      2130904055,
      2130904063,
      };
  public static final int[] group_t4 = new int[] {
      2130904602,
      2130904603,
      2130904604,
      2130904605,
      2130904657,
      2130904658,
      2130904659,
      };
  /**
   * group_u4 and group_y4 differ only at index 0 (16843958 versus 16842804) and agree at indices 1
   * and 2.
   */
  public static final int[] group_u4 = new int[] {
      16843958,
      16844159,
      2130903791,
      };
  public static final int[] group_y4 = new int[] {
      16842804,
      16844159,
      2130903791,
      };
  public static final int[] group_C4 = new int[] {
      2130903126,
      2130903277,
      2130903691,
      };
  public static final int[] group_D4 = new int[] {
      2130903811,
      2130903813,
      2130903943,
      2130904486,
      2130904625,
      };
  public static final int[] group_J4 = new int[] {
      16842766,
      16842960,
      16843156,
      16843230,
      16843231,
      16843232,
      };
  /**
   * group_K4 holds 23 values. It contains every value of group_J4 except 16843232.
   */
  public static final int[] group_K4 = new int[] {
      16842754,
      16842766,
      16842960,
      16843014,
      16843156,
      16843230,
      16843231,
      16843233,
      16843234,
      16843235,
      16843236,
      16843237,
      16843375,
      2130903055,
      2130903075,
      2130903077,
      2130903091,
      2130903385,
      2130903634,
      2130903635,
      2130903951,
      2130904069,
      2130904647,
      };
  public static final int[] group_L4 = new int[] {
      16842926,
      16843052,
      16843053,
      16843054,
      16843055,
      16843056,
      16843057,
      2130904000,
      2130904479,
      };
  public static final int[] group_M4 = new int[] {
      2130903888,
      2130903889,
      2130903890,
      2130903891,
      2130903892,
      2130903893,
      };
  /**
   * group_N4 holds 10 values, all from the larger range.
   */
  public static final int[] group_N4 = new int[] {
      2130903095,
      2130903098,
      2130903466,
      2130903933,
      2130903935,
      2130903979,
      2130904005,
      2130904006,
      2130904007,
      2130904666,
      };
  public static final int[] group_O4 = new int[] {
      2130903954,
      2130903957,
      };
  public static final int[] group_P4 = new int[] {
      2130903101,
      2130903422,
      2130903705,
      2130903894,
      2130903934,
      2130904076,
      };
  public static final int[] group_Q4 = new int[] {
      2130903440,
      2130903706,
      };
  public static final int[] group_R4 = new int[] {
      2130904529,
      2130904530,
      2130904531,
      };
  public static final int[] group_S4 = new int[] {
      16843093,
      16843097,
      16843173,
      2130903816,
      2130904055,
      };
  /**
   * group_T4 holds 16 values. 2130903687 is its index 13 but sits at index 26 in group_V4.
   */
  public static final int[] group_T4 = new int[] {
      2130903078,
      2130903126,
      2130903487,
      2130903659,
      2130903660,
      2130903665,
      2130903666,
      2130903670,
      2130903671,
      2130903672,
      2130903684,
      2130903685,
      2130903686,
      2130903687,
      2130903696,
      2130903879,
      };
  public static final int[] group_U4 = new int[] {
      2130903608,
      2130903668,
      2130903881,
      2130903963,
      2130903968,
      2130903970,
      2130904055,
      2130904063,
      };
  /**
   * group_V4 holds 36 values, valid indices 0 to 35.
   */
  public static final int[] group_V4 = new int[] {
      16842931,
      16842964,
      16842973,
      16843039,
      2130903167,
      2130903458,
      2130903459,
      2130903477,
      2130903487,
      2130903608,
      2130903660,
      2130903662,
      2130903664,
      2130903665,
      2130903666,
      2130903667,
      2130903672,
      2130903673,
      2130903674,
      2130903675,
      2130903676,
      2130903677,
      2130903678,
      2130903679,
      2130903683,
      2130903685,
      2130903687,
      2130903688,
      2130903879,
      2130904055,
      2130904063,
      2130904480,
      2130904481,
      2130904482,
      2130904483,
      2130904648,
      };
  public static final int[] group_W4 = new int[] {
      2130903274,
      2130904528,
      };
  /**
   * group_X4 holds 19 values. 2130904450 to 2130904454 fill indices 11 to 15 in order.
   */
  public static final int[] group_X4 = new int[] {
      2130903107,
      2130903463,
      2130903464,
      2130903465,
      2130903790,
      2130903867,
      2130903876,
      2130903939,
      2130903947,
      2130903959,
      2130904028,
      2130904450,
      2130904451,
      2130904452,
      2130904453,
      2130904454,
      2130904649,
      2130904650,
      2130904651,
      };
  public static final int[] group_Y4 = new int[] {
      16843126,
      16843465,
      2130903960,
      };
  public static final int[] group_Z4 = new int[] {
      2130904465,
      };
  public static final int[] group_a5 = new int[] {
      16842972,
      16843551,
      2130903748,
      2130903934,
      2130904701,
      };
  public static final int[] group_b5 = new int[] {
      2130903848,
      };
  public static final int[] group_d5 = new int[] {
      2130903885,
      2130904687,
      };
  public static final int[] group_g5 = new int[] {
      2130903962,
      2130903969,
      };
  /**
   * group_h5 holds 12 values. Indices 3 to 7 are the consecutive run 2130903542 to 2130903546.
   */
  public static final int[] group_h5 = new int[] {
      16842948,
      16842987,
      16842993,
      2130903542,
      2130903543,
      2130903544,
      2130903545,
      2130903546,
      2130903707,
      2130904026,
      2130904441,
      2130904456,
      };
  public static final int[] group_j5 = new int[] {
      2130903654,
      };
  public static final int[] group_k5 = new int[] {
      2130903156,
      };
  public static final int[] group_m5 = new int[] {
      16842804,
      16843087,
      16843088,
      2130903126,
      2130903441,
      2130903443,
      2130903487,
      2130903599,
      2130903616,
      2130903943,
      2130904477,
      2130904478,
      2130904623,
      };
  /**
   * group_n5 holds 29 values, seven from the smaller range.
   */
  public static final int[] group_n5 = new int[] {
      16842804,
      16842970,
      16843039,
      16843087,
      16843088,
      16843296,
      16843364,
      2130903096,
      2130903097,
      2130903109,
      2130903116,
      2130903126,
      2130903279,
      2130903375,
      2130903442,
      2130903604,
      2130903608,
      2130903616,
      2130903636,
      2130903704,
      2130904008,
      2130904009,
      2130904043,
      2130904044,
      2130904045,
      2130904484,
      2130904493,
      2130904684,
      2130904702,
      };
  /**
   * group_o5 holds 10 values from 2130903404 to 2130903414, skipping 2130903409. Element i equals
   * 2130903404 + i only for i up to 4, and 2130903405 + i after that.
   */
  public static final int[] group_o5 = new int[] {
      2130903404,
      2130903405,
      2130903406,
      2130903407,
      2130903408,
      2130903410,
      2130903411,
      2130903412,
      2130903413,
      2130903414,
      };
  public static final int[] group_z5 = new int[] {
      2130903392,
      2130903393,
      2130903394,
      2130903395,
      2130903396,
      2130903397,
      2130903398,
      2130904055,
      2130904063,
      2130904477,
      2130904478,
      };
  public static final int[] group_A5 = new int[] {
      16843039,
      16843040,
      16843840,
      2130903126,
      2130903151,
      2130903403,
      2130904055,
      2130904063,
      };
  /**
   * group_G5 holds 25 values, ending with 2130904660.
   */
  public static final int[] group_G5 = new int[] {
      16842766,
      16842788,
      16843078,
      16843486,
      16843487,
      2130903606,
      2130903607,
      2130903694,
      2130903695,
      2130903886,
      2130904600,
      2130904601,
      2130904606,
      2130904607,
      2130904608,
      2130904612,
      2130904613,
      2130904614,
      2130904618,
      2130904619,
      2130904620,
      2130904653,
      2130904654,
      2130904655,
      2130904660,
      };
  /**
   * group_f6 is the consecutive run 2130904438 to 2130904440.
   */
  public static final int[] group_f6 = new int[] {
      2130904438,
      2130904439,
      2130904440,
      };
  public static final int[] group_g6 = new int[] {
      16843039,
      2130903076,
      2130903099,
      2130903123,
      2130903126,
      2130903127,
      2130903487,
      2130903868,
      2130904055,
      2130904063,
      };
  public static final int[] group_r6 = new int[] {
      16842930,
      16843126,
      16843131,
      16843362,
      2130903995,
      };
  public static final int[] group_s6 = new int[] {
      16842960,
      2130903383,
      };
  public static final int[] group_t6 = new int[] {
      16843036,
      16843156,
      16843157,
      16843158,
      16843532,
      16843533,
      };
  public static final int[] group_u6 = new int[] {
      16843161,
      };
  public static final int[] group_v6 = new int[] {
      2130903444,
      };
  /**
   * group_w6 holds 14 values. Its third, 16843074, is also the first value of group_s.
   */
  public static final int[] group_w6 = new int[] {
      16843044,
      16843045,
      16843074,
      2130904077,
      2130904449,
      2130904495,
      2130904496,
      2130904498,
      2130904609,
      2130904610,
      2130904611,
      2130904652,
      2130904662,
      2130904663,
      };
  public static final int[] group_x6 = new int[] {
      2130904685,
      };
  public static final int[] group_y6 = new int[] {
      16842754,
      16842994,
      16843087,
      };
  /**
   * group_z6 holds 27 values from 2130904499 to 2130904527, with 2130904521 and 2130904524 absent.
   * Element i equals 2130904499 + i only up to index 21.
   */
  public static final int[] group_z6 = new int[] {
      2130904499,
      2130904500,
      2130904501,
      2130904502,
      2130904503,
      2130904504,
      2130904505,
      2130904506,
      2130904507,
      2130904508,
      2130904509,
      2130904510,
      2130904511,
      2130904512,
      2130904513,
      2130904514,
      2130904515,
      2130904516,
      2130904517,
      2130904518,
      2130904519,
      2130904520,
      2130904522,
      2130904523,
      2130904525,
      2130904526,
      2130904527,
      };
  /**
   * group_b7 holds 16 values. It starts with six smaller-range values, 16842901 to 16842907
   * without 16842905.
   */
  public static final int[] group_b7 = new int[] {
      16842901,
      16842902,
      16842903,
      16842904,
      16842906,
      16842907,
      16843105,
      16843106,
      16843107,
      16843108,
      16843692,
      16844165,
      2130903587,
      2130903596,
      2130904532,
      2130904587,
      };
  public static final int[] group_p7 = new int[] {
      2130904582,
      };
  /**
   * group_r7 holds 74 values, so its last valid index is 73, the same as id_L8, the largest id_
   * constant.
   */
  public static final int[] group_r7 = new int[] {
      16842766,
      16842906,
      16843039,
      16843071,
      16843088,
      16843095,
      16843098,
      2130903172,
      2130903173,
      2130903174,
      2130903175,
      2130903176,
      2130903177,
      2130903178,
      2130903179,
      2130903180,
      2130903181,
      2130903182,
      2130903415,
      2130903416,
      2130903417,
      2130903418,
      2130903419,
      2130903420,
      2130903423,
      2130903424,
      2130903493,
      2130903494,
      2130903495,
      2130903496,
      2130903497,
      2130903498,
      2130903499,
      2130903500,
      2130903505,
      2130903506,
      2130903507,
      2130903508,
      2130903509,
      2130903510,
      2130903512,
      2130903513,
      2130903516,
      2130903610,
      2130903611,
      2130903612,
      2130903613,
      2130903619,
      2130903620,
      2130903621,
      2130903622,
      2130903974,
      2130903975,
      2130903976,
      2130903977,
      2130903978,
      2130903988,
      2130903989,
      2130903990,
      2130903997,
      2130903998,
      2130903999,
      2130904055,
      2130904063,
      2130904458,
      2130904459,
      2130904460,
      2130904461,
      2130904462,
      2130904463,
      2130904464,
      2130904490,
      2130904491,
      2130904492,
      };
  public static final int[] group_M8 = new int[] {
      16842804,
      2130903501,
      2130903502,
      };
  /**
   * group_Q8 holds 30 values. Indices 5 to 10 are 2130903386 to 2130903391, the same run that
   * group_a holds at indices 3 to 8.
   */
  public static final int[] group_Q8 = new int[] {
      16842927,
      16843072,
      2130903190,
      2130903287,
      2130903288,
      2130903386,
      2130903387,
      2130903388,
      2130903389,
      2130903390,
      2130903391,
      2130903810,
      2130903812,
      2130903869,
      2130903879,
      2130903941,
      2130903942,
      2130903995,
      2130904485,
      2130904487,
      2130904488,
      2130904624,
      2130904628,
      2130904629,
      2130904630,
      2130904631,
      2130904632,
      2130904633,
      2130904635,
      2130904636,
      };
  public static final int[] group_R8 = new int[] {
      16842804,
      16842904,
      16842965,
      16842998,
      16843071,
      16843072,
      16843087,
      2130903126,
      };
  /**
   * group_a9 holds 12 values, each also found in group_I2.
   */
  public static final int[] group_a9 = new int[] {
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130904664,
      };
  public static final int[] group_b9 = new int[] {
      16842960,
      2130903115,
      2130903379,
      2130903380,
      2130903482,
      2130903706,
      2130903931,
      2130903979,
      2130904457,
      2130904665,
      2130904667,
      };
  /**
   * group_c9 holds 5 values. Its first, 2130903383, is also the second value of group_s6.
   */
  public static final int[] group_c9 = new int[] {
      2130903383,
      2130904021,
      2130904022,
      2130904023,
      2130904024,
      };
  public static final int[] group_d9 = new int[] {
      16842752,
      16842970,
      2130903964,
      2130903967,
      2130904598,
      };
  /**
   * group_e9 holds 3 values. Its last two, 2130903126 and 2130903127, also appear as a pair in
   * group_d2, group_e3 and group_g6.
   */
  public static final int[] group_e9 = new int[] {
      16842964,
      2130903126,
      2130903127,
      };
  public static final int[] group_f9 = new int[] {
      16842948,
      };
  /**
   * group_g9 holds 3 values, all from the smaller range. 16842960 at index 0 here also appears in
   * group_i, group_Q1, group_T1, group_C2, group_J4, group_K4, group_s6 and group_b9.
   */
  public static final int[] group_g9 = new int[] {
      16842960,
      16842994,
      16842995,
      };
}
