#!/usr/bin/perl
# Updates the CVS working copy in the folder given as the one argument.
my $dir = shift or die "usage: cvs_init.pl <working copy>\n";
chdir $dir or die "Cannot enter $dir: $!\n";
system("cvs", "-q", "update", "-d") == 0 or die "cvs update failed in $dir\n";
